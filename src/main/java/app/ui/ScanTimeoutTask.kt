/*
 * Runs as a WiFi scan timeout callback. It acts only if scanned is still false, and it sets
 * scanned to true first so a repeat run does nothing. It then falls back to scanKnownWifi and
 * unregisters and clears the activity's wifiReceiver.
 */
package app.ui

import android.net.wifi.WifiManager
import android.util.Log
import com.cyrorix.linktosailgcs.MainActivity
import kotlin.jvm.internal.Ref

/** WiFi 扫描超时回调。 */
class ScanTimeoutTask(
    private val scanned: Ref.BooleanRef,
    private val activity: MainActivity,
    private val wifiManager: WifiManager
) : Runnable {
    override fun run() {
        if (!scanned.element) {
            scanned.element = true
            Log.w("WifiScan", "扫描WiFi超时，直接进入缓存盲连")
            activity.binding.tvStatus.text = "状态: 扫描超时，使用缓存数据..."
            activity.scanKnownWifi(wifiManager)
            activity.wifiReceiver?.let {
                // Errors from unregisterReceiver are ignored, and the field is still cleared.
                try { activity.unregisterReceiver(it) } catch (_: Exception) {}
                activity.wifiReceiver = null
            }
        }
    }
}
