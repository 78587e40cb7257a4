package app.ui

import org.json.JSONObject

/**
 * Parses a JSON object of WiFi entries into (key, value) pairs
 */
object WifiJsonParser {
    val wifiList = ArrayList<Pair<String, String>>()
    /**
     * Returns the one shared list, so the next call overwrites an earlier result; copy it to keep
     * it. Bad JSON throws JSONException.
     */
    fun parseWifiJson( wifiJson: String): java.util.ArrayList<Pair<String, String>> {
        // the shared list is reset on each call
        wifiList.clear()
        val jsonObject = JSONObject(wifiJson)
        jsonObject.keys().forEach {
            // save the parsed data into the result list
            wifiList.add(Pair(it, jsonObject.getString(it) ))
        }
        // return the parsed data list
        return wifiList
    }
}
