/*
 * Sends a login or registration form on the caller's dispatcher, then switches to the main
 * dispatcher for every UI step. On success the decrypted user data is saved through
 * MainActivity.saveUserInfo before the UI is told a login exists, and the uid and token from that
 * same data drive fetchBoatList. A non-200 status or any thrown exception ends in
 * noConnectionFlag. A 200 reply whose code or result fails shows the server's errormsg instead.
 */
package app.ui

import android.app.AlertDialog
import android.util.Log
import com.cyrorix.linktosailgcs.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loginRequest(
    loginUrl: String,
    isRegister: Boolean,
    username: String?,
    phone: String,
    password: String,
    lat: String,
    lon: String,
    activity: MainActivity
) {
    try {
        val loginConn = URL(loginUrl).openConnection() as HttpURLConnection
        loginConn.requestMethod = "POST"
        loginConn.doOutput = true
        loginConn.connectTimeout = 8000
        loginConn.readTimeout = 8000
        loginConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        
        val fixedParams = "regchksum=REG_CHECKSUM_PLACEHOLDER&appversion=1.32600915&lat=$lat&lon=$lon"
        // Values are inserted as given, so callers pass them already encoded. A null username is
        // written as the text "null".
        val postData = if (isRegister) {
            "username=$username&phonenumber=$phone&userpwd=$password&$fixedParams"
        } else {
            "phonenumber=$phone&userpwd=$password&$fixedParams"
        }
        loginConn.outputStream.use { it.write(postData.toByteArray()) }

        val loginRespCode = loginConn.responseCode
        if (loginRespCode == 200) {
            val loginJsonStr = loginConn.inputStream.bufferedReader().use { it.readText() }
            val rootObj = JSONObject(loginJsonStr)
            val code = rootObj.optInt("code")
            val result = rootObj.optInt("result")
            
            // A missing code or result reads as 0 through optInt, so it falls to the error branch
            // rather than throwing.
            if (code == 200 && result == 1) {
                // getString throws when data is absent, which lands in the catch below and is
                // reported as no connection rather than as a business error.
                val encryptedData = rootObj.getString("data")
                val decryptedUserInfo = MainActivity.decryptPassword(encryptedData)
                val dataObj = JSONObject(decryptedUserInfo)
                MainActivity.saveUserInfo(activity, dataObj)

                // UI state, dialogs and the follow-up fetch run on the main thread, while the
                // network work above stays off it.
                withContext(Dispatchers.Main) {
                    activity.hasSavedLogin = true
                    activity.checkLoginStatus()
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("提示").setMessage("认证成功,程序将自动登录，固件升级功能已解锁!").setPositiveButton("确定") { dialog, _ -> dialog.dismiss() }.show()
                    
                    // optString returns an empty string for a missing key, so fetchBoatList
                    // may get empty values.
                    val uid = dataObj.optString("uid")
                    val token = dataObj.optString("token")
                    activity.fetchBoatList(uid, token)
                }
            } else {
                // Falls back to a fixed message when the server omits errormsg.
                val errorMsg = rootObj.optString("errormsg", "服务器返回业务错误")
                withContext(Dispatchers.Main) {
                    AlertDialog.Builder(activity).setTitle("提示").setMessage(errorMsg).setPositiveButton("确定") { dialog, _ -> dialog.dismiss() }.show()
                }
            }
        } else {
            withContext(Dispatchers.Main) { activity.noConnectionFlag() }
        }
        loginConn.disconnect()
    } catch (e: Exception) {
        Log.e("AuthDebug", "发生异常: ${e.message}", e)
        withContext(Dispatchers.Main) { activity.noConnectionFlag() }
    }
}
