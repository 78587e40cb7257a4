/*
 * Runs on the UI thread to report the outcome of a connection attempt made on a worker thread;
 * MavsdkTask case 0 passes mode 0 and case 3 passes mode 1. On success it updates the connect
 * label, speaks a confirmation, switches the UI to connected and schedules a follow-up
 * MainUiRunnable after 500 ms. On failure it shows why, marks the UI disconnected and unbinds the
 * process from the network. Each branch ends by clearing activity.connecting.
 */
package app.ui

import android.speech.tts.TextToSpeech
import com.cyrorix.linktosailgcs.MainActivity

internal class ConnectionStatusTask(
    val connected: Boolean,
    val activity: MainActivity,
    val initSucceeded: Boolean,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                    if (connected) {
                        activity.binding.tvConnectStatus.text = "连接推进器成功"
                        // Speech errors are swallowed so a failing TextToSpeech cannot stop the UI
                        // update and the follow-up post.
                        try { activity.tts.speak("推进器FCU已连接成功", TextToSpeech.QUEUE_FLUSH, null, null) } catch (_: Exception) {}
                        activity.updateConnectedUi(true)
                        activity.uiHandler.postDelayed(MainUiRunnable(activity, 11), 500)
                    } else {
                        // initSucceeded false means initMavsdk itself failed; true with connected
                        // false means init worked but waitForConnection returned false, which is
                        // reported as no heartbeat.
                        val reason = if (!initSucceeded) "初始化连接失败" else "未收到芯片心跳"
                        activity.binding.tvStatus.text = "状态: $reason (WiFi保持)"
                        activity.binding.tvConnectStatus.text = "连接芯片失败"
                        activity.updateConnectedUi(false)
                        // Releasing the process binding is guarded by the flag, so a process that
                        // was never bound is left alone, and the flag is reset so later loss
                        // handling does not try again.
                        try { if (activity.processBoundToNetwork) { activity.connectivityManager?.bindProcessToNetwork(null); activity.processBoundToNetwork = false } } catch (_: Exception) {}
                    }
                    activity.connecting = false
                }
            else -> {
                    // Mode 1 mirrors mode 0 but schedules MainUiRunnable 19 instead of 11, and on
                    // failure also speaks a retry prompt.
                    if (connected) {
                        activity.binding.tvConnectStatus.text = "连接推进器成功"
                        try { activity.tts.speak("推进器FCU已连接成功", TextToSpeech.QUEUE_FLUSH, null, null) } catch (_: Exception) {}
                        activity.updateConnectedUi(true)
                        activity.uiHandler.postDelayed(MainUiRunnable(activity, 19), 500)
                    } else {
                        val reason = if (!initSucceeded) "UDP端口占用或初始化失败" else "未收到芯片心跳"
                        activity.binding.tvStatus.text = "状态:$reason (WiFi保持)"
                        activity.binding.tvConnectStatus.text = "连接芯片无响应"
                        try { activity.tts.speak("推进器芯片无响应，请重试", TextToSpeech.QUEUE_FLUSH, null, null) } catch (_: Exception) {}
                        activity.updateConnectedUi(false)
                        try { if (activity.processBoundToNetwork) { activity.connectivityManager?.bindProcessToNetwork(null); activity.processBoundToNetwork = false } } catch (_: Exception) {}
                    }
                    activity.connecting = false
                }
        }
    }
}
