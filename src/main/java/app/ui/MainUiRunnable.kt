/*
 * Performs one of twenty UI updates on the activity, chosen by action, covering connection
 * progress, failures, disconnects, permission and settings prompts and telemetry subscription. It
 * reads and writes shared activity state (connecting, missedStatusChecks) and views, so it must
 * run on the main thread. Any action outside 0–19, including negatives, falls to the not-connected
 * toast.
 */
package app.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.cyrorix.linktosailgcs.MainActivity

@Suppress("SpellCheckingInspection")
class MainUiRunnable(private val activity: MainActivity, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                Toast.makeText(activity, "当前定速设定: ${activity.responseLevel}%", Toast.LENGTH_SHORT).show()
            }
            1 -> {
                // 固件保存成功提示
                AlertDialog.Builder(activity)
                    .setTitle("提示")
                    .setMessage("推进器固件保存成功,请连接云帆推进器!")
                    .setPositiveButton("确定", DismissClickListener(5))
                    .show()
                // show() does not block, so the login check starts while the dialog is still open.
                activity.checkLoginStatus()
            }
            2 -> {
                // WiFi 未开启，拉起设置面板
                activity.binding.tvStatus.text = "状态: WiFi未开启，请手动开启"
                Toast.makeText(activity, "请先在手机设置中开启Wi-Fi", Toast.LENGTH_LONG).show()
                // Opens the system Wi-Fi panel over the app; nothing here waits for the user to
                // come back.
                activity.startActivity(Intent(android.provider.Settings.Panel.ACTION_WIFI))
            }
            // Clears connecting, which also lets the later disconnect actions 9, 13 and 18 update
            // the UI again.
            3 -> {
                // 发起 WiFi 连接请求失败
                activity.connecting = false
                activity.binding.tvStatus.text = "状态:发起连接请求失败，请手动连WiFi后重试"
                activity.updateConnectedUi(false)
            }
            // Asks for both location permissions with request code 1001, which the platform hands
            // back with the result. The call does not wait, so the toast appears alongside the
            // prompt.
            4 -> {
                // 位置权限拦截提示
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    1001
                )
                Toast.makeText(activity, "需要定位权限来验证安全环境，请授权后再次点击", Toast.LENGTH_LONG).show()
            }
            5 -> {
                // 数传连接失败
                activity.binding.tvStatus.text = "状态:数传连接失败（列表尝试完毕）"
                // QUEUE_FLUSH drops any speech still queued, so this failure message plays at
                // once.
                activity.tts.speak("推进器数传连接失败，请打开手机WIFI开关，并检查推进器是否通电！", TextToSpeech.QUEUE_FLUSH, null, null)
                activity.updateConnectedUi(false)
                activity.connecting = false
            }
            6 -> {
                // 定位未开启
                activity.binding.tvStatus.text = "状态:定位未开启，无法获取WiFi列表"
                activity.tts.speak("请在系统设置中打开定位服务，否则无法获取WiFi列表", TextToSpeech.QUEUE_FLUSH, null, null)
            }
            7 -> {
                // 绑定 WiFi 失败时的 UI 反馈
                activity.connecting = false
                activity.binding.tvStatus.text = "状态:绑定WiFi失败"
                activity.updateConnectedUi(false)
            }
            8 -> {
                // 当前设备响应较慢，尝试下一个
                activity.binding.tvStatus.text = "状态: 当前设备响应较慢，正在尝试下一个..."
            }
            // Does nothing while connecting is true, so a disconnect reported during a connection
            // attempt leaves the status and UI untouched.
            9 -> {
                // 网络断开且不在连接中时更新 UI
                if (!activity.connecting) {
                    activity.binding.tvStatus.text = "状态: 网络已断开"
                    activity.updateConnectedUi(false)
                }
            }
            10 -> {
                // 数传已连接，测试心跳
                activity.binding.tvStatus.text = "状态: 数传已连，测试心跳..."
                activity.binding.tvConnectStatus.text = "状态: 正在连接芯片"
            }
            // Subscribes only while bridge reports a connection; otherwise this action has no
            // effect. Actions 14 and 19 do the same.
            11 -> {
                // 已连接时订阅飞行模式与遥测
                if (activity.bridge.isConnected()) {
                    activity.bridge.subscribeFlightMode()
                    activity.bridge.subscribeTelemetry()
                }
            }
            12 -> {
                // 已绑定设备 WiFi，正在连接芯片
                activity.binding.tvStatus.text = "状态:已绑定设备WiFi，正在连接芯片..."
            }
            // Same as 9, but also sets missedStatusChecks; action 18 is identical.
            13 -> {
                // 网络断开且不在连接中时更新状态与 UI
                if (!activity.connecting) {
                    activity.missedStatusChecks = 3
                    activity.binding.tvStatus.text = "状态:网络已断开"
                    activity.updateConnectedUi(false)
                }
            }
            14 -> {
                // 已连接时订阅飞行模式与遥测
                if (activity.bridge.isConnected()) {
                    activity.bridge.subscribeFlightMode()
                    activity.bridge.subscribeTelemetry()
                }
            }
            // The dialog cannot be dismissed by back or an outside touch. The only way out is the
            // button, whose DisconnectDialogListener action 2 falls to finishAffinity.
            15 -> {
                // 程序已过期，只能退出
                AlertDialog.Builder(activity)
                    .setTitle("提示")
                    .setMessage("程序已过期，不可使用")
                    .setCancelable(false)
                    .setPositiveButton("退出", DisconnectDialogListener(activity, 2))
                    .show()
            }
            // Same as 10 apart from the wording of both status lines.
            16 -> {
                // 数传已连接，开始连接推进器芯片
                activity.binding.tvStatus.text = "状态:数传已连接，正在连接推进器芯片"
                activity.binding.tvConnectStatus.text = "状态:正在连接芯片"
            }
            // Clears connecting and tells the user that Wi-Fi may already be connected in the
            // background, so they should tap connect again.
            17 -> {
                // 设备分配 IP 较慢，连接被系统中断
                activity.connecting = false
                activity.binding.tvStatus.text = "由于设备分配IP较慢，被系统中断。\n但WiFi可能已在后台连上，请再点一次【连接】"
                activity.updateConnectedUi(false)
            }
            18 -> {
                // 网络断开且不在连接中时更新状态与 UI
                if (!activity.connecting) {
                    activity.missedStatusChecks = 3
                    activity.binding.tvStatus.text = "状态:网络已断开"
                    activity.updateConnectedUi(false)
                }
            }
            19 -> {
                // 已连接时订阅飞行模式与遥测
                if (activity.bridge.isConnected()) {
                    activity.bridge.subscribeFlightMode()
                    activity.bridge.subscribeTelemetry()
                }
            }
            else -> {
                 // 推进器未连接提示
                 Toast.makeText(activity, "推进器未连接，无法读取数据", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
