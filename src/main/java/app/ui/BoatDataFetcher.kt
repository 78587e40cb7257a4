package app.ui

import android.util.Log
import com.cyrorix.linktosailgcs.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the boat list and telemetry config from the server (getserverinfo).
 *
 * Thin wrapper: obtains coordinates, then delegates to [BoatListFetcher]
 * for the actual HTTP request and UI update.
 */
class BoatDataFetcher(
    private val activity: MainActivity,
    private val uid: String,
    private val token: String,
) {
    suspend fun fetch() {
        // Coordinates are fetched first and passed on as strings for the form body.
        val (lat, lon) = MainActivity.fetchLocation(activity)
        Log.d("AuthDebug", "fetchBoatsData 获取坐标: lat=$lat, lon=$lon")

        // The HTTP call blocks, so it runs on IO. BoatListFetcher switches to Main for the
        // spinner.
        withContext(Dispatchers.IO) {
            BoatListFetcher(uid, token, lat, lon, activity).fetch()
        }
    }
}
