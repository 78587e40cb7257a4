/*
 * Shows a status message and reads the device location through MainActivity.fetchLocation, then
 * logs the coordinates. It passes the credentials and coordinates to loginRequest on the IO
 * dispatcher, suspending until that call returns.
 */
package app.ui

import android.util.Log
import com.cyrorix.linktosailgcs.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.EnvironmentInfoLoader(
    url: String,
    isRegister: Boolean,
    username: String,
    phone: String,
    password: String
) {
    binding.tvAuthStatus.text = "正在获取安全环境信息..."
    // MainActivity 提供
    val locationPair = MainActivity.fetchLocation(this)
    val lat = locationPair.first
    val lon = locationPair.second
    Log.d("AuthDebug", "当前版本: 1.32600915, 真实坐标: lat=$lat, lon=$lon")
    withContext(Dispatchers.IO) {
        loginRequest(url, isRegister, username, phone, password, lat, lon, this@EnvironmentInfoLoader)
    }
}
