/*
 * Handles the Wi-Fi scan-results broadcast only once. The shared handlerDone flag lets only the
 * first delivery proceed. That delivery cancels the pending scan timeout, asks the activity to
 * match scan results against saved networks, and then unregisters the receiver and clears the
 * activity's reference to it.
 */
package com.cyrorix.linktosailgcs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Handler
import app.ui.ScanTimeoutTask
import kotlin.jvm.internal.Ref

class ConnectWifiAndFcuReceiver(
    val handlerDone: Ref.BooleanRef,
    val uiHandler: Handler,
    val onTimeoutRunnable: ScanTimeoutTask,
    val activity: MainActivity,
    val wifiManager: WifiManager
) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Setting the flag before any other work makes repeated broadcasts return at once.
        if (handlerDone.element) return
        handlerDone.element = true
        uiHandler.removeCallbacks(onTimeoutRunnable)
        activity.scanKnownWifi(wifiManager)
        val r = activity.wifiReceiver
        if (r != null) {
            try {
                activity.unregisterReceiver(r)
            } catch (_: Exception) {
            }
            activity.wifiReceiver = null
        }
    }
}
