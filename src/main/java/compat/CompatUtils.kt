/*
 * Small API-level helpers: the vibration played on taps, and a Wi-Fi network request that gives
 * up after a while, so the callback's onUnavailable can move on to the next saved SSID.
 */
package compat

import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.VibrationEffect

object CompatUtils {
    fun vibrationPattern(): VibrationEffect = VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE)

    fun requestNetworkCompat(cm: ConnectivityManager, request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        cm.requestNetwork(request, callback, 15000)
    }
}
