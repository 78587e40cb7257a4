/*
 * Callback for one step in a series of Wi-Fi connection attempts. When the network appears it
 * binds the process to it and starts MavsdkTask 0 on a new thread; on loss it unbinds only if this
 * was the bound network. When the request is unavailable it clears the activity's request state
 * and calls MainActivity.connectNextWifi with the same networks list and attemptRef to move on.
 */
package app.ui

import android.net.ConnectivityManager
import android.net.Network
import com.cyrorix.linktosailgcs.MainActivity
import kotlin.concurrent.thread
import java.util.ArrayList

internal class WifiNetworkCallback(
    val activity: MainActivity,
    val networks: ArrayList<Pair<String, String>>,
    val attemptRef: kotlin.jvm.internal.Ref.IntRef
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        try {
            activity.connectivityManager?.bindProcessToNetwork(network)
            activity.processBoundToNetwork = true
            activity.boundNetwork = network
        } catch (_: Exception) {}
        activity.runOnUiThread(MainUiRunnable(activity, 10))
        thread { MavsdkTask(0, activity)() }
    }
    override fun onLost(network: Network) {
        if (activity.boundNetwork == network && activity.processBoundToNetwork) {
            try { activity.connectivityManager?.bindProcessToNetwork(null) } catch (_: Exception) {}
            activity.processBoundToNetwork = false
            activity.boundNetwork = null
        }
        activity.runOnUiThread(MainUiRunnable(activity, 9))
    }

    override fun onUnavailable() {
        activity.networkCallback = null
        // The failed request's callback reference and connecting flag are cleared before
        // connectNextWifi starts the next attempt.
        activity.connecting = false
        activity.runOnUiThread(MainUiRunnable(activity, 8))
        MainActivity.connectNextWifi(activity, networks, attemptRef)
    }
}
