/*
 * Applies one status update to the activity's views and connection state, with the branch chosen
 * by mode: 0 for arm state, 1 for the result of a connect attempt, 2 for a periodic online check,
 * and anything else for a sensor-reset result. It writes bindings directly, so it is meant to run
 * on the UI thread. Mode 1 clears activity.connecting, and mode 2 does nothing while connecting is
 * true.
 */
package app.ui

import android.speech.tts.TextToSpeech
import android.widget.Toast
import com.cyrorix.linktosailgcs.MainActivity

class StatusUiTask(
    val activity: MainActivity,
    val enabled: Boolean,
    val mode: Int
) : Runnable {
    /**
     * Same as the primary constructor with the first two arguments swapped, so either order builds
     * the same task.
     */
    constructor(enabled: Boolean, activity: MainActivity, mode: Int) : this(activity, enabled, mode)

    override fun run() {
        when (mode) {
            0 -> { //锁定解锁
                activity.isArmed = enabled
                val lockState = if (enabled) "动力已解锁" else "动力已上锁"
                activity.binding.tvStatus.text = "状态: $lockState"
                val color = if (enabled) activity.getColor(android.R.color.holo_green_dark) else activity.getColor(android.R.color.holo_red_dark)
                activity.binding.tvStatus.setTextColor(color)
            }
            1 -> { //心跳响应
                if (enabled) {
                    activity.binding.tvConnectStatus.text = "连接推进器成功"
                    try { activity.tts.speak("推进器FCU已连接成功", TextToSpeech.QUEUE_FLUSH, null, null) } catch (e: Exception) {}
                    activity.updateConnectedUi(true)
                    // Queues a MainUiRunnable with mode 14 half a second after a successful
                    // connect.
                    activity.uiHandler.postDelayed(MainUiRunnable(activity, 14), 500L)
                } else {
                    activity.binding.tvStatus.text = "状态:未收到心跳响应"
                    activity.binding.tvConnectStatus.text = "连接芯片失败"
                    activity.updateConnectedUi(false)
                    try {
                        // Releases the process network binding only if it was set, and clears the
                        // flag so a later failure does not release it twice.
                        if (activity.processBoundToNetwork) {
                            activity.connectivityManager?.bindProcessToNetwork(null)
                            activity.processBoundToNetwork = false
                        }
                    } catch (e: Exception) {}
                }
                activity.connecting = false
            }
            2 -> { //在线状态
                if (!activity.connecting) {
                    if (enabled) {
                        activity.missedStatusChecks = 0
                        activity.binding.tvConnectStatus.text = "推进器已经连接"
                        activity.updateConnectedUi(true)
                    } else {
                        // Misses accumulate across calls and a success resets them to 0, so the UI
                        // is marked disconnected only on the third consecutive miss: miss, miss,
                        // miss disconnects, while miss, hit, miss does not.
                        activity.missedStatusChecks++
                        if (activity.missedStatusChecks >= 3) {
                            activity.binding.tvStatus.text = "状态:心跳超时，已断开"
                            activity.updateConnectedUi(false)
                        }
                    }
                }
            }
             else -> {
                //传感器重置结果
                if (enabled) {
                    Toast.makeText(activity, "传感器重置成功！", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, "重置失败: 请检查是否已解锁，或通信超时", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
