/*
 * Turns a press-and-hold on a view into a stream of RC overrides. On touch down it cancels any
 * connectJob and launches rcOverrideCoroutine on the IO dispatcher, storing its Job in the shared
 * jobHolder. On release or cancel it stops that job, sends a follow-up override via
 * RotateCalibrationTask, vibrates and performs a click.
 */
package app.ui

import android.view.MotionEvent
import android.view.View
import com.cyrorix.linktosailgcs.MainActivity
import com.cyrorix.linktosailgcs.MavsdkBridge
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ThrottleTouchListener(
    private val activity: MainActivity,
    private val jobHolder: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val bridge: MavsdkBridge,
    private val throttleOffset: Int,
    private val auxOffset: Int
) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Read once at press time, so changes to responseLevel during the hold do not
                // alter compensateThrottle.
                val isStab = activity.responseLevel > 0
                activity.connectJob?.cancel()
                activity.connectJob = null
                // 按下时启动后台发送协程，松手时取消
                jobHolder.element = scope.launch(Dispatchers.IO) {
                    rcOverrideCoroutine(
                        activity = activity,
                        view = view,
                        bridge = bridge,
                        compensateThrottle = isStab,
                        throttleOffset = throttleOffset,
                        auxOffset = auxOffset)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                jobHolder.element?.cancel()
                jobHolder.element = null
                scope.launch(Dispatchers.IO) {
                    RotateCalibrationTask().sendOverride(bridge, activity)
                }
                MainActivity.vibrate(view.context)
                view.performClick()
            }
        }
        // Returning true for every action keeps this listener receiving the gesture, so the UP
        // event arrives here.
        return true
    }
}
