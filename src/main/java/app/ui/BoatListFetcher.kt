/*
 * Posts the user's uid, token and coordinates to the server and, when the reply signals success,
 * fills the boat spinner. The "boats" and "telemetrys" fields are each passed through
 * MainActivity.decryptPassword before use. The first becomes a list of id/name pairs, and the
 * second is stored on the activity as cachedTelemetryConfig. Networking and parsing run on the
 * caller's dispatcher, and only the spinner update switches to the main thread. Any exception is
 * logged and swallowed, so callers never see a failure.
 */
package app.ui

import android.util.Log
import com.cyrorix.linktosailgcs.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetches the boat list and telemetry config from the server (getserverinfo).
 *
 * Handles the HTTP POST, response decryption, and populating the boat
 * spinner on success.
 */
class BoatListFetcher(
    private val uid: String,
    private val token: String,
    private val lat: String,
    private val lon: String,
    private val activity: MainActivity,
) {
    suspend fun fetch() {
        try {
            val url = URL("https://www.gcs-server.example/getserverinfo")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            // uid and token are URL-encoded, but lat and lon go in as given, so they must already
            // be form-safe strings.
            val body = "uid=${URLEncoder.encode(uid, "UTF-8")}&token=${URLEncoder.encode(token, "UTF-8")}&appversion=1.32600915&lat=$lat&lon=$lon"
            conn.outputStream.use { it.write(body.toByteArray()) }

            // Any HTTP status other than 200 leaves the spinner and cached config untouched and
            // falls through to disconnect.
            if (conn.responseCode == 200) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(response)
                // Both code 200 and result 1 are required. Because optInt yields 0 for a missing
                // key, a reply lacking either field is ignored.
                if (root.optInt("code") == 200 && root.optInt("result") == 1) {
                    val encryptedBoats = root.getString("boats")
                    val boatsJson = MainActivity.decryptPassword(encryptedBoats)
                    val boatsObj = JSONObject(boatsJson)
                    val boatList = ArrayList<NamePair>()
                    val keys = boatsObj.keys()
                    // Each key of the decoded object is a boat id, and its string value is the
                    // display name. List order follows the JSONObject key iterator.
                    while (keys.hasNext()) {
                        val boatId = keys.next()
                        boatList.add(NamePair(boatId, boatsObj.getString(boatId)))
                    }
                    // This is -1 when the activity's current boatId is not among the keys, and
                    // fillSpinner then skips setSelection.
                    val selectedIndex = boatList.indexOfFirst { it.key == activity.boatId }

                    // 保存解密后的遥测配置
                    activity.cachedTelemetryConfig = MainActivity.decryptPassword(root.getString("telemetrys"))

                    // The adapter is set on the main thread because the spinner is a view.
                    withContext(Dispatchers.Main) {
                        RotateCalibrationTask().fillSpinner(activity, boatList, selectedIndex)
                    }
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            Log.d("AuthDebug", "获取船只列表错误: $e")
            e.printStackTrace()
        }
    }
}
