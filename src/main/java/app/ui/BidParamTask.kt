/*
 * Posts the uid, token and bid as a URL-encoded form on whatever thread runs it, and on a
 * successful reply stores the decrypted parameters on the activity. Results reach the UI only
 * through a MainUiRunnable with mode 1, posted with runOnUiThread. Any exception is printed and
 * otherwise ignored.
 */
package app.ui

import com.cyrorix.linktosailgcs.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class BidParamTask(val uid: String, val token: String, val bid: String, val activity: MainActivity) : Runnable {
        override fun run() {
            try {
                val postParamsUrl = URL("https://api.marine-control.example/getparam4bid")
                val conn = postParamsUrl.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Each value is URL-encoded, so an & or = inside a token cannot split the form
                // into extra fields.
                val postData = "uid=${URLEncoder.encode(uid, "UTF-8")}&token=${URLEncoder.encode(token, "UTF-8")}&bid=${URLEncoder.encode(bid, "UTF-8")}"
                conn.outputStream.use { it.write(postData.toByteArray()) }
                
                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val respStr = conn.inputStream.bufferedReader().use { it.readText() }
                    val obj = JSONObject(respStr)
                    // Both the HTTP status and the body's own code and result must match; optInt
                    // gives 0 for a missing key, so an incomplete body counts as failure.
                    if (obj.optInt("code") == 200 && obj.optInt("result") == 1) {
                        val encMsg = obj.getString("msg")
                        val rawJsonParams = MainActivity.decryptPassword(encMsg)
                        activity.hasBoatParams = true
                        activity.saveBoatParams(rawJsonParams, activity.cachedTelemetryConfig)
                        activity.runOnUiThread(MainUiRunnable(activity, 1))
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
