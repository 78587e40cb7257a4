/*
 * Wi-Fi network callback whose follow-up depends on mode: mode 0 starts MavsdkTask 1 and posts
 * MainUiRunnable 12 and 13, any other mode starts MavsdkTask 3 and posts 16 and 18. When a network
 * appears it binds the whole process to it, records the binding on the activity, posts a status
 * update and starts the connection task on a new thread. On loss it unbinds only if the lost
 * network is the one that was bound. Only non-zero modes handle onUnavailable themselves.
 */
package app.ui

import android.net.ConnectivityManager
import android.net.Network
import com.cyrorix.linktosailgcs.MainActivity
import kotlin.concurrent.thread

internal class ModeNetworkCallback(
    val activity: MainActivity,
    val mode: Int
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        when (mode) {
            0 -> {
                try {
                    // Binding is best effort: if it throws, the activity's binding fields are not
                    // updated, but the status post and the connection attempt still go ahead.
                    activity.connectivityManager?.bindProcessToNetwork(network)
                    activity.processBoundToNetwork = true
                    activity.boundNetwork = network
                } catch (_: Exception) {}
                activity.runOnUiThread(MainUiRunnable(activity, 12))
                // The task blocks on bridge init and waitForConnection, so it gets its own thread
                // instead of the callback thread.
                thread { MavsdkTask(1, activity)() }
            }
            else -> {
                try {
                    activity.connectivityManager?.bindProcessToNetwork(network)
                    activity.processBoundToNetwork = true
                    activity.boundNetwork = network
                } catch (_: Exception) {}
                activity.runOnUiThread(MainUiRunnable(activity, 16))
                thread { MavsdkTask(3, activity)() }
            }
        }
    }

    override fun onLost(network: Network) {
        when (mode) {
            0 -> {
                // Comparing with boundNetwork keeps the loss of some other network from clearing a
                // binding that is still in use.
                if (activity.boundNetwork == network && activity.processBoundToNetwork) {
                    try { activity.connectivityManager?.bindProcessToNetwork(null) } catch (_: Exception) {}
                    activity.processBoundToNetwork = false
                    activity.boundNetwork = null
                }
                activity.runOnUiThread(MainUiRunnable(activity, 13))
            }
            else -> {
                if (activity.boundNetwork == network && activity.processBoundToNetwork) {
                    try { activity.connectivityManager?.bindProcessToNetwork(null) } catch (_: Exception) {}
                    activity.processBoundToNetwork = false
                    activity.boundNetwork = null
                }
                activity.runOnUiThread(MainUiRunnable(activity, 18))
            }
        }
    }

    override fun onUnavailable() {
        when (mode) {
            1 -> {
                // Drops the activity's reference to this callback before reporting failure; mode 0
                // leaves onUnavailable to the base class.
                activity.networkCallback = null
                activity.runOnUiThread(MainUiRunnable(activity, 17))
            }
            else -> super.onUnavailable()
        }
    }
}
