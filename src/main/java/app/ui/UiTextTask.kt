/*
 * Writes one piece of text into the activity's views, with mode selecting the target: 0 for flight
 * mode, 1 for satellites, 2 and 3 for connection status, 4 for the current-hold label, 5 for
 * waypoint speed, and anything else for a saved-sensitivity toast that also collapses the
 * expandable panel. It touches views directly, so it is meant to run on the UI thread.
 */
package app.ui

import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Toast
import com.cyrorix.linktosailgcs.MainActivity

class UiTextTask(
    val activity: MainActivity,
    val text: String,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> { //推进器模式
                // Maps the mode name to its displayed label; any name not listed, including one in
                // a different letter case, shows the unknown-mode label.
                val flightMode = when (text) {
                    "Manual" -> "手动模式"
                    "Mission" -> "任务模式"
                    "RTL" -> "返航模式"
                    "Loiter" -> "定点顶流"
                    "Acro" -> "特技模式"
                    "Hold" -> "保持模式"
                    "Steering" -> "航向保持"
                    "Circle" -> "转圈模式"
                    "Guided" -> "自动导航"
                    else -> "未知模式"
                }
                activity.binding.modeText.text = "模式: $flightMode"
                activity.tts.speak("推进器模式已切换为 $flightMode", TextToSpeech.QUEUE_FLUSH, null, null)
            }

            1 -> //卫星
            {
                activity.binding.satelliteText.text = "卫星: $text"
            }

            2 -> //已连接该WiFi
            {
                activity.binding.tvStatus.text = "状态:检测到已连接 $text，跳过扫描直接绑定..."
            }

            3 -> //正在链接
            {
                activity.binding.tvStatus.text = "状态: 正在请求连接 $text..."
            }

            4 -> //顶流环境
            {
                activity.windLevelNames.indexOf(text)
                // The label is fixed, so text does not change what is shown here.
                activity.binding.currentHoldText.text = "顶流: 自动识别"
            }

            5 -> //航点速度
            {
                activity.binding.speedText.text = "速度: $text m/s"
            }

            else -> //顶流响应灵敏度保存
            {
                Toast.makeText(activity, "顶流响应灵敏度保存成功: $text", Toast.LENGTH_SHORT).show()
                activity.binding.layoutExpandableContent.visibility = View.GONE
                // Rotating the arrow back to 0 keeps it in step with the panel hidden on the
                // previous line.
                activity.binding.expandArrow.animate().rotation(0f).setDuration(200).start()
            }
        }
    }
}
