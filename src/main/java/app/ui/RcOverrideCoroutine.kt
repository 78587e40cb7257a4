/*
 * Suspend routine that holds an RC override until its coroutine is cancelled. It first sends a
 * 1500/1500 pair, computes fixed throttle and aux values clamped to 1000..2000, then prefers the
 * bridge's own repeating loop and otherwise resends from the coroutine every 50 ms. The finally
 * block always calls stopRcOverrideLoop, whether the coroutine ends by cancellation or by an
 * error.
 */
package app.ui

import android.view.View
import com.cyrorix.linktosailgcs.MainActivity
import com.cyrorix.linktosailgcs.MavsdkBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.rcOverrideCoroutine(
    activity: MainActivity,
    view: View,
    bridge: MavsdkBridge,
    compensateThrottle: Boolean,
    throttleOffset: Int,
    auxOffset: Int
) {
    try {
        MainActivity.vibrate(view.context)

        // 启动时先发一次 1500
        bridge.sendRcOverrideOnce(1500, 1500)

        val throttleVal: Int
        if (compensateThrottle) {
            val minThr = bridge.readParam("MOT_THR_MIN")?.toFloatOrNull()?.toInt() ?: 15
            // Compensated throttle starts above MOT_THR_MIN's share of the 500-step span over 1500
            // and scales the remainder by responseLevel percent: MOT_THR_MIN 15 gives mot 75 and
            // comp 425, responseLevel 40 adds 170, so 1500+75+170 = 1745.
            val mot = (500 * (minThr.toFloat() / 100f)).toInt()
            val comp = (500 - mot)
            val parsed = ((activity.responseLevel.toFloat()/100f) * comp).toInt()
            throttleVal = (1500 + mot + parsed).coerceIn(1000, 2000)
        } else {
            throttleVal = (1500 + throttleOffset).coerceIn(1000, 2000)
        }
        val auxVal = (1500 + auxOffset).coerceIn(1000, 2000)

        // 尝试底层循环，若失败则回退到 Kotlin 协程循环
        val started = try {
            // An exception from startRcOverrideLoop counts the same as a false return, so the
            // coroutine loop takes over.
            bridge.startRcOverrideLoop(throttleVal, auxVal, 20)
        } catch (t: Throwable) {
            false
        }
        if (!started) {
            // 回退循环（20Hz 协程循环）
            while (isActive) {
                try {
                    // A failed send is ignored so one error does not end the override;
                    // cancellation is still seen at delay and isActive.
                    bridge.sendRcOverrideOnce(throttleVal, auxVal)
                } catch (_: Throwable) {
                }
                delay(50)
            }
        } else {
            // 底层循环已接管，这里保持协程等待取消
            while (isActive) {
                // Waiting in delay keeps the coroutine cancellable, and cancellation runs the
                // finally block that stops the bridge loop.
                delay(200)
            }
        }
    } finally {
        try { bridge.stopRcOverrideLoop() } catch (_: Throwable) {}
    }
}
