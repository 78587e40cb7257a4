/*
 * Holds helpers that MainActivity calls from coroutines. They reset the RC override, bind the boat
 * list to the spinner, and poll compass calibration progress until the display callback stops the
 * loop.
 */
package app.ui

import android.widget.ArrayAdapter
import com.cyrorix.linktosailgcs.MainActivity
import com.cyrorix.linktosailgcs.MavsdkBridge
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 遥控复位、船只下拉列表与指南针标定进度相关的协程任务。
 */
class RotateCalibrationTask {

    /**
     * Stops the override loop, waits 50 ms, then restores the activity's response level if it is
     * positive. Otherwise it sends one 1500/1500 override. Bridge errors in either path are
     * ignored.
     */
    suspend fun sendOverride(bridge: MavsdkBridge, activity: MainActivity) {
        try { bridge.stopRcOverrideLoop() } catch (_: Throwable) {}
        delay(50)
        if (activity.responseLevel > 0) {
            activity.updateResponseLevel(activity.responseLevel)
        } else {
            try { bridge.sendRcOverrideOnce(1500, 1500) } catch (_: Throwable) {}
        }
    }

    /**
     * Must run on the main thread. A negative selectedIndex leaves the adapter's default first
     * item selected.
     */
    fun fillSpinner(activity: MainActivity, boatList: ArrayList<NamePair>, selectedIndex: Int) {
        val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, boatList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        activity.binding.spinnerBoats.adapter = adapter
        if (selectedIndex >= 0) activity.binding.spinnerBoats.setSelection(selectedIndex)
    }

    /**
     * 每 200ms 读取一次指南针标定进度并在主线程显示，直到 running 被置为 false。
     */
    suspend fun pollCompassProgress(activity: MainActivity, showProgress: (Int, Int, Ref.BooleanRef) -> Unit) {
        // running is handed to showProgress so the callback can end polling by setting element to
        // false. It is checked again afterwards so the last pass skips the 200 ms delay.
        val running = Ref.BooleanRef()
        running.element = true
        while (running.element) {
            // progress must hold at least two elements, because indices 0 and 1 are read.
            val progress = activity.bridge.getCompassProgress()
            withContext(Dispatchers.Main) { showProgress(progress[0], progress[1], running) }
            if (running.element) delay(200)
        }
    }
}
