/*
 * Holds the blocking background jobs that MainActivity and the network callbacks run off the main
 * thread, chosen by taskId; every case that touches arg casts it to MainActivity. Each job works
 * through activity.bridge or the network, then hands its result to a UI-thread runnable such as
 * ConnectionStatusTask, StatusUiTask, UiTextTask, ResultUiTask, CalibrationProgressUpdater or
 * MainUiRunnable via runOnUiThread. Cases 0, 1 and 3 share one sequence (clean up the bridge, open
 * a UDP listener, wait for the link) and differ only in how the result is reported. Unknown ids
 * return arg unchanged.
 */
package app.ui

import android.util.Log
import com.cyrorix.linktosailgcs.MainActivity
import kotlin.jvm.internal.Ref
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

internal class MavsdkTask(
    val taskId: Int,
    val arg: Any?
) : () -> Any? {
    override fun invoke(): Any? = when (taskId) {
        0 -> {
                val activity = arg as MainActivity
                val bridge = activity.bridge
                // Any earlier session is cleaned up before a new one is opened on the same port;
                // errors from cleanup are ignored so init is still tried.
                try { bridge.cleanup() } catch (_: Exception) {}
                val udpUrl = "udpin://0.0.0.0:14550"
                val started = bridge.initMavsdk(udpUrl)
                // waitForConnection is only called when init succeeded; started is passed on so
                // the UI can tell an init failure from a missing heartbeat.
                val ok = if (started) MainActivity.waitForConnection(activity) else false
                activity.runOnUiThread(ConnectionStatusTask(ok, activity, started, 0))
            }
        1 -> {
                val activity = arg as MainActivity
                val bridge = activity.bridge
                try { bridge.cleanup() } catch (_: Exception) {}
                val ok = if (bridge.initMavsdk("udpin://0.0.0.0:14550")) MainActivity.waitForConnection(activity) else false
                activity.runOnUiThread(StatusUiTask(ok, activity, 1))
            }
        2 -> {
                // The current time comes from the first source that answers: the Date header of
                // one HTTPS server, then a second server, then the device clock.
                val expiryStr = "2028-08-01"
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val expiryDate = sdf.parse(expiryStr)!!
                var currentDate: java.util.Date? = null

                try {
                    val url = URL("https://www.baidu.com")
                    val connection = url.openConnection()
                    connection.connect()
                    // getHeaderFieldDate returns the -1 default when there is no parseable Date
                    // header, leaving currentDate null so the next source is tried.
                    val netTimeMs = connection.getHeaderFieldDate("Date", -1)
                    if (netTimeMs != -1L) {
                        currentDate = java.util.Date(netTimeMs)
                        Log.i("DateCheck", "使用百度时间: ${sdf.format(currentDate)}")
                    }
                } catch (e: Exception) {
                    Log.w("DateCheck", "获取百度时间失败: ${e.message}")
                }

                if (currentDate == null) {
                    try {
                        val url = URL("https://time.windows.com")
                        val connection = url.openConnection()
                        connection.connect()
                        val netTimeMs = connection.getHeaderFieldDate("Date", -1)
                        if (netTimeMs != -1L) {
                            currentDate = java.util.Date(netTimeMs)
                            Log.i("DateCheck", "使用时间服务器: ${sdf.format(currentDate)}")
                        }
                    } catch (e: Exception) {
                        Log.w("DateCheck", "获取时间服务器失败: ${e.message}")
                    }
                }

                if (currentDate == null) {
                    // Falling back to the device clock means the check always finishes with a
                    // date, even with no network access.
                    currentDate = java.util.Date()
                    Log.i("DateCheck", "使用本地时间: ${sdf.format(currentDate)}")
                }

                // The expiry string parses to the start of that day in the default time zone; only
                // a current time strictly after that moment posts MainUiRunnable 15, anything else
                // just logs and continues.
                if (currentDate.after(expiryDate)) {
                    val activity = arg as MainActivity
                    activity.runOnUiThread(MainUiRunnable(activity, 15))
                } else {
                    Log.i("DateCheck", "当前日期: ${sdf.format(currentDate)}，允许进入")
                }
                Unit
            }
        3 -> {
                val activity = arg as MainActivity
                val bridge = activity.bridge
                try { bridge.cleanup() } catch (_: Exception) {}
                val udpUrl = "udpin://0.0.0.0:14550"
                val started = bridge.initMavsdk(udpUrl)
                val ok = if (started) MainActivity.waitForConnection(activity) else false
                activity.runOnUiThread(ConnectionStatusTask(ok, activity, started, 1))
            }
        4 -> {
                val activity = arg as MainActivity
                try {
                    val loitSpeedGainStr = activity.bridge.readParam("LOIT_SPEED_GAIN")
                    // A missing or non-numeric value becomes 0.0, which matches no entry below and
                    // yields the unknown label.
                    val loitSpeedGain = loitSpeedGainStr?.toDoubleOrNull() ?: 0.0
                    // Only these six exact gains map to a named level; any other value, for
                    // example 0.3, falls to the else branch.
                    val windMode = when {
                        loitSpeedGain == 0.05 -> "微风"
                        loitSpeedGain == 0.1 -> "大风"
                        loitSpeedGain == 0.2 -> "缓流"
                        loitSpeedGain == 0.35 -> "中流"
                        loitSpeedGain == 0.5 -> "急流"
                        loitSpeedGain == 1.0 -> "大急流"
                        else -> "未知"
                    }
                    activity.runOnUiThread(UiTextTask(activity, windMode, 4))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        5 -> {
                val activity = arg as MainActivity
                val connected = activity.bridge.isConnected()
                activity.runOnUiThread(StatusUiTask(activity, connected, 2))
            }
        6 -> {
                val activity = arg as MainActivity
                val binding = activity.binding
                val bridge = activity.bridge
                val name = Ref.ObjectRef<String>()
                // The typed name is upper-cased before lookup; an empty field falls back to
                // reading WP_SPEED and shows it through UiTextTask code 5 instead of ResultUiTask.
                name.element = binding.paramNameInput.text.toString().uppercase()
                if (name.element == "") {
                    val v = bridge.readParam("WP_SPEED")
                    activity.runOnUiThread(UiTextTask(activity, v.toString(), 5))
                } else {
                    val v = bridge.readParam(name.element)
                    activity.runOnUiThread(ResultUiTask(activity, name, v, 2))
                }
            }
        7 -> {
                val activity = arg as MainActivity
                val bridge = activity.bridge
                // Parameters are read only while the bridge reports a connection; otherwise
                // MainUiRunnable 20 is posted instead.
                if (bridge.isConnected()) {
                    try {
                        // Each read falls back to a default (15, 80, 0.2) when missing or
                        // unparsable and is then clamped to its slider range; floats are
                        // truncated, so 15.9 becomes 15.
                        val minThr = bridge.readParam("MOT_THR_MIN")?.toFloatOrNull()?.toInt() ?: 15
                        val sliderMinThr = minThr.coerceIn(1, 50)
                        val slewRate = bridge.readParam("MOT_SLEWRATE")?.toFloatOrNull()?.toInt() ?: 80
                        val sliderSlew = slewRate.coerceIn(20, 100)
                        val loitGain = bridge.readParam("LOIT_SPEED_GAIN")?.toFloatOrNull() ?: 0.2f
                        // The gain is scaled by 100 for the slider: 0.2 gives 20, and anything
                        // above 2.0 clamps to 200.
                        val sliderLoit = (loitGain * 100).toInt().coerceIn(1, 200)
                        activity.runOnUiThread(CalibrationProgressUpdater(activity, sliderMinThr, sliderSlew, sliderLoit))
                    } catch (e: Exception) {
                        android.util.Log.e("MavsdkBridge", "读取舵效动力失败", e)
                    }
                } else {
                    activity.runOnUiThread(MainUiRunnable(activity, 20))
                }
                Unit
            }
        8 -> {
                val activity = arg as MainActivity
                // The boolean from resetGyroAndEKFWithAck is handed to StatusUiTask with code 3.
                val ok = activity.bridge.resetGyroAndEKFWithAck()
                activity.runOnUiThread(StatusUiTask(ok, activity, 3))
            }
        else -> arg
    }
}
