/*
 * Runs the thruster control screen. It restores a saved login and boat parameters from shared
 * preferences and connects every button, seek bar and touch control to listener objects that call
 * back into the activity. It then moves from joining Wi-Fi to linking with the flight controller.
 * Wi-Fi joins go through ConnectivityManager network requests, and only one network callback is
 * held at a time in networkCallback, so each request path unregisters the previous callback first.
 * The companion holds the live instance and static helpers for decryption, SSID cleanup, location
 * lookup, tap rate limiting and trying saved networks in turn. onDestroy releases the process
 * network binding, the callback, the bridge and the speech engine.
 */
package com.cyrorix.linktosailgcs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.ui.ArmActionLambda
import app.ui.BoatDataFetcher
import app.ui.ButtonClickListener
import app.ui.CalibrationSeekBarListener
import app.ui.DismissClickListener
import app.ui.EnvironmentInfoLoader
import app.ui.LinkCheckLoop
import app.ui.MainUiRunnable
import app.ui.MavsdkTask
import app.ui.ModeNetworkCallback
import app.ui.RcOverrideLoop
import app.ui.ResultUiTask
import app.ui.SpinnerSelectionListener
import app.ui.ThrottleTouchListener
import app.ui.TtsInitListener
import app.ui.UiTextTask
import app.ui.WifiJsonParser
import app.ui.WifiNetworkCallback
import compat.CompatUtils
import databinding.ActivityMainBinding
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import kotlin.concurrent.thread
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class MainActivity : AppCompatActivity() {
    /**
     * Times of recently accepted taps, pruned and appended by checkRateLimit; it never holds more
     * than two entries from the same two-second window.
     */
    val steeringTapTimes = ArrayList<Long>()
    lateinit var binding: ActivityMainBinding
    /**
     * Link to the flight controller: onCreate asks isConnected to choose the first UI state,
     * waitForConnection polls it, and onDestroy calls cleanup.
     */
    @JvmField val bridge = MavsdkBridge()
    val manualTapTimes = ArrayList<Long>()
    val loiterTapTimes = ArrayList<Long>()
    /**
     * The single outstanding Wi-Fi network request; connectWifi, requestWifiNetwork and
     * connectNextWifi each unregister the previous callback before storing a new one, so requests
     * do not pile up.
     */
    var networkCallback: ConnectivityManager.NetworkCallback? = null
    var connectivityManager: ConnectivityManager? = null
    /**
     * Scan-results receiver while it is registered; ConnectWifiAndFcuReceiver unregisters it and
     * resets this field to null after its first broadcast.
     */
    var wifiReceiver: ConnectWifiAndFcuReceiver? = null
    /**
     * Created on first use and bound to the main looper, so posted runnables can touch views;
     * onDestroy removes everything still queued.
     */
    val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    var missedStatusChecks = 0
    lateinit var tts: TextToSpeech
    @Volatile var responseLevel = 0
    /**
     * RC override loop started by updateResponseLevel; a null or inactive job means a new loop may
     * be launched.
     */
    var connectJob: Job? = null
    /**
     * Set true when a Wi-Fi request starts, and false when connectNextWifi fails to register or
     * the activity is destroyed.
     */
    var connecting = false
    var boundNetwork: Network? = null
    /**
     * onDestroy undoes bindProcessToNetwork only while this is true.
     */
    var processBoundToNetwork = false
    @JvmField var isArmed = false
    /**
     * Shared-preferences file and keys: saveUserInfo writes the user keys, saveBoatParams writes
     * the boat and Wi-Fi keys, and checkLoginStatus reads all of them back.
     */
    val prefsName = "my_wmts_prefs"
    val keyUserName = "user_name"
    val keyUserMobile = "user_mobile"
    val keyUserUid = "user_uid"
    val keyUserToken = "user_token"
    val windLevelNames = arrayOf("微风", "大风", "缓流", "中流", "急流", "大急流")
    val keyWifiParamsJson = "saved_wifi_params_json"
    val keyBoatParamsJson = "saved_boat_params_json"
    val keyBoatId = "saved_boat_id"
    val keyBoatName = "saved_boat_name"
    /**
     * Set only by checkLoginStatus when a non-empty token is stored; onCreate fetches the boat
     * list only when it is true.
     */
    var hasSavedLogin = false
    /**
     * True once a non-empty boat JSON was restored; it decides whether the connect button and boat
     * card are shown.
     */
    var hasBoatParams = false
    var selectedBoatId: String? = null
    var selectedBoatName: String? = null
    /**
     * SSID and password pairs parsed from the stored Wi-Fi JSON; scanKnownWifi keeps only those
     * whose SSID appears in a scan.
     */
    var savedWifiList = ArrayList<Pair<String, String>>()
    var boatParamsJson: String = ""
    var wifiParamsJson: String = ""
    var boatId: String = ""
    var boatName: String = ""
    var cachedTelemetryConfig: String = ""
    var uid: String = ""
    var token: String = ""
    var username: String = ""
    var phone: String = ""
    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmField var instance: MainActivity? = null
        /**
         * On API 31 and up this uses the default vibrator from VibratorManager, and on older
         * versions the legacy Vibrator service; both play CompatUtils.vibrationPattern().
         */
        fun vibrate(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator.vibrate(CompatUtils.vibrationPattern())
            } else {
                @Suppress("DEPRECATION")
                val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                @Suppress("DEPRECATION")
                v.vibrate(CompatUtils.vibrationPattern())
            }
        }
        /**
         * Undoes a Base64 package of salt, IV and AES-GCM ciphertext. It derives an AES key with
         * PBKDF2-HMAC-SHA256 from the passphrase constant and the embedded salt, then decrypts and
         * checks the tag in a single doFinal. Every failure is logged and rethrown, so callers get
         * the exception and never a fallback string.
         */
        fun decryptPassword(encryptedStr: String): String {
            try {
                var cleanStr = encryptedStr.trim()
                // Restores '+' characters that URL form decoding turns into spaces, and drops
                // newlines from wrapped Base64, because the basic java.util.Base64 decoder rejects
                // both.
                cleanStr = cleanStr.replace(" ", "+")
                cleanStr = cleanStr.replace("\n", "")
                val decodedBytes = Base64.getDecoder().decode(cleanStr)
                // 28 is the 16-byte salt plus the 12-byte IV. Example: a 60-byte input leaves 32
                // bytes, which are a 16-byte plaintext followed by the 16-byte tag.
                if (decodedBytes.size < 28) {
                    throw IllegalArgumentException("密文数据不完整，长度不足")
                }
                // Layout: 16-byte salt | 12-byte IV | ciphertext with GCM tag
                val saltBytes = decodedBytes.copyOfRange(0, 16)
                val ivBytes = decodedBytes.copyOfRange(16, 28)
                val cipherTextBytes = decodedBytes.copyOfRange(28, decodedBytes.size)

                val passPhrase = "YOUR_PASSPHRASE"
                // The iteration count and 256-bit length give a 32-byte AES-256 key; both must
                // match the values used to encrypt, or the tag check fails.
                val iterationCount = 100000
                val keyLength = 256

                val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                val spec = PBEKeySpec(passPhrase.toCharArray(), saltBytes, iterationCount, keyLength)
                val secretKey = factory.generateSecret(spec).encoded
                val keySpec = SecretKeySpec(secretKey, "AES")

                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // A 128-bit tag means the last 16 bytes of cipherTextBytes are the tag; doFinal
                // throws if the key is wrong or the data was changed.
                val gcmSpec = GCMParameterSpec(128, ivBytes)
                cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
                val finalPlainTextBytes = cipher.doFinal(cipherTextBytes)
                return String(finalPlainTextBytes, StandardCharsets.UTF_8)

            } catch (e: Exception) {
                Log.e("SecureVault", "解密失败: ${e.javaClass.simpleName} - ${e.message}")
                throw e
            }
        }

        /**
         * Tries saved networks one at a time. It takes the entry at index, advances index, and
         * registers a WifiNetworkCallback that receives the same list and index. Once index passes
         * the end it posts MainUiRunnable code 5 and stops. With three entries, calls use index 0,
         * 1 and 2, and a fourth call ends the chain.
         */
        fun connectNextWifi(
            activity: MainActivity,
            list: ArrayList<Pair<String, String>>,
            index: Ref.IntRef
        ) {
            if (index.element >= list.size) {
                activity.runOnUiThread(MainUiRunnable(activity,5))
                return
            }

            val item = list[index.element]
            val ssid = item.first
            val pass = item.second
            // Advanced before the request is made, so both a failed registration and any later
            // retry move on to the next SSID instead of repeating this one.
            index.element++

            activity.networkCallback?.let {
                try {
                    activity.connectivityManager?.unregisterNetworkCallback(it)
                } catch (_: Exception) {}
                activity.networkCallback = null
            }

            // The SSID and WPA2 passphrase go into the request's network specifier, so the system
            // joins that network and not just any Wi-Fi.
            val spec = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(pass)
                .build()

            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(spec)
                .build()
            activity.runOnUiThread(UiTextTask(activity,ssid,3) )
            activity.connecting = true

            val callback = WifiNetworkCallback(activity, list, index)

            activity.networkCallback = callback

            try {
                // From API 29 the request goes through CompatUtils.requestNetworkCompat; older
                // versions call requestNetwork directly.
                if (Build.VERSION.SDK_INT >= 29) {
                    activity.connectivityManager?.let { cm ->
                        CompatUtils.requestNetworkCompat(cm, request, callback)
                    }
                } else {
                    activity.connectivityManager?.requestNetwork(request, callback)
                }
            } catch (_: Exception) {
                try {
                    activity.connectivityManager?.unregisterNetworkCallback(activity.networkCallback!!)
                } catch (_: Exception) {}
                activity.networkCallback = null
                activity.connecting = false
                connectNextWifi(activity, list,index)
            }
        }

        /**
         * Blocks the calling thread, polling bridge.isConnected every 200 ms for up to 12 s (about
         * 60 checks), so it must not run on the main thread. An interrupt is swallowed and polling
         * continues.
         */
        fun waitForConnection(activity: MainActivity): Boolean {
            val timeout = 12000L
            val start = System.currentTimeMillis()
            while (System.currentTimeMillis() - start < timeout) {
                if (activity.bridge.isConnected()) return true
                try { Thread.sleep(200) } catch (_: InterruptedException) {}
            }
            return false
        }
        // Rejects the tap when two taps were already made within the last two seconds
        fun checkRateLimit(context: Context, tapTimes: ArrayList<Long>): Boolean {
            // Example: taps at 0 ms and 500 ms are kept, and a tap at 1500 ms sees two entries and
            // is refused. A refused tap is not recorded, so fast tapping does not extend the
            // lockout. At 2200 ms only the 500 ms entry survives, so that tap is accepted.
            val now = System.currentTimeMillis()
            val validTimes = ArrayList(
                tapTimes.filter { now - it <= 2000 }
            )
            tapTimes.clear()
            tapTimes.addAll(validTimes)

            if (tapTimes.size >= 2) {
                Toast.makeText(context, "操作过快，请稍后再试", Toast.LENGTH_SHORT).show()
                return false
            }
            tapTimes.add(now)
            return true
        }
        /**
         * Normalizes an SSID for comparison. It trims, strips one pair of surrounding straight or
         * curly quotes (WifiInfo reports SSIDs quoted), removes zero-width space, non-joiner and
         * joiner characters, and trims again. Null gives null, "\"Boat\"" gives "Boat", and if
         * nothing is left, as with "\"\"", the original input is returned unchanged.
         */
        fun cleanSsid(ssid: String?): String? {
            if (ssid == null) return null
            var s = ssid.trim()
            // The length check stops a single quote character from being treated as both the
            // opening and the closing quote.
            if (s.length >= 2) {
                val first = s.first()
                val last = s.last()
                if ((first == '"' && last == '"') ||
                    (first == '“' && last == '”') ||
                    (first == '‘' && last == '’')
                ) {
                    s = s.substring(1, s.length - 1)
                }
            }
            s = s.replace("\u200B", "")
                .replace("\u200C", "")
                .replace("\u200D", "")
                .trim()
            return if (s.isEmpty()) ssid else s
        }

        /**
         * Returns latitude and longitude as strings. Without fine or coarse permission it posts
         * MainUiRunnable code 4 and returns ("0.0", "0.0") at once. Otherwise it tries the fused
         * provider's current location, then the last known GPS fix, then the network fix. Each
         * failure falls through to the next step, and the same ("0.0", "0.0") pair is returned
         * when all of them fail.
         */
        @JvmStatic suspend fun fetchLocation(activity: MainActivity): Pair<String, String> {
            val hasFine = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

            if (!hasFine && !hasCoarse) {
                Log.w("AuthDebug", "没有定位权限，正在向用户弹窗申请，暂时返回 0.0")
                activity.runOnUiThread(MainUiRunnable(activity,4))
                return Pair("0.0", "0.0")
            }
            try {
                val client = LocationServices.getFusedLocationProviderClient(activity)

                // Suspends until the task completes; a null result or an exception moves on to
                // LocationManager.
                val location = client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()

                if (location != null) {
                    Log.d("AuthDebug", "使用 Google 融合定位成功")
                    return Pair(location.latitude.toString(), location.longitude.toString())
                }
            } catch (e: Exception) {
                Log.w("AuthDebug", "Google 定位不可用，正在降级使用 Android 原生定位: ${e.message}")
            }
            try {
                val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                val gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

                // A GPS fix is preferred, and the network provider is asked only when GPS has
                // none; both are last-known values, not fresh readings.
                val bestLocation = gpsLocation ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

                if (bestLocation != null) {
                    Log.d("AuthDebug", "使用 Android 原生定位成功")
                    return Pair(bestLocation.latitude.toString(), bestLocation.longitude.toString())
                }
            } catch (e: Exception) {
                Log.e("AuthDebug", "Android 原生定位也失败: ${e.message}")
            }
            return Pair("0.0", "0.0")
        }

        /**
         * optString yields an empty string for missing keys, so absent fields are stored as ""
         * rather than skipped. apply writes asynchronously, so a read right after this may still
         * see the old values.
         */
        fun saveUserInfo(activity: MainActivity, data: JSONObject) {
            val sp = activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE)

            val editor = sp.edit()
            editor.putString(activity.keyUserName, data.optString("username"))
            editor.putString(activity.keyUserMobile, data.optString("phonenumber"))
            editor.putString(activity.keyUserUid, data.optString("uid"))
            editor.putString(activity.keyUserToken, data.optString("token"))

            editor.apply()
        }
        /**
         * Re-enables the compass calibration button and hides its progress views; it changes
         * views, so it must run on the main thread.
         */
        fun hideLoadingState(activity: MainActivity) {
            activity.binding.btnStartCompassCal.isEnabled = true
            activity.binding.progressBarMag.visibility = View.GONE
            activity.binding.tvMagProgress.visibility = View.GONE
        }
    }
    /**
     * A stored non-empty token counts as logged in. It then loads every saved field into the
     * activity, switches the form to the welcome state and shows the boat card. The connect button
     * appears only when boat parameters were saved. It writes to binding, so onCreate must inflate
     * binding before calling it.
     */
    fun checkLoginStatus() {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val token = prefs.getString(keyUserToken, null)
        if (!token.isNullOrEmpty()) {
            hasSavedLogin = true
            uid = "${prefs.getString(keyUserUid, "")}"
            this.token = "${prefs.getString(keyUserToken, "")}"
            username = "${prefs.getString(keyUserName, "")}"
            phone = "${prefs.getString(keyUserMobile, "")}"
            boatId = "${prefs.getString(keyBoatId, "")}"
            boatName = "${prefs.getString(keyBoatName, "")}"
            boatParamsJson = "${prefs.getString(keyBoatParamsJson, "")}"
            wifiParamsJson = "${prefs.getString(keyWifiParamsJson, "")}"

            // Only sets the flags; nothing here clears hasBoatParams or savedWifiList when the
            // stored JSON is empty.
            if (boatParamsJson != "") hasBoatParams = true
            if (wifiParamsJson != "") savedWifiList = WifiJsonParser.parseWifiJson(wifiParamsJson)

            Log.d("AuthDebug", "checkLoginStatus: $boatId $boatName ")
            var uiPhone = phone
            // Masks the middle four digits of an 11-digit number: "13812345678" becomes
            // "138****5678".
            if (uiPhone.length == 11) {
                uiPhone = "${uiPhone.substring(0, 3)}****${uiPhone.substring(7, uiPhone.length)}"
            }
            binding.tvAuthStatus.text = "欢迎回来: $username  $uiPhone"
            Log.d("AuthDebug", "name=$username phone=$phone $uiPhone")
            binding.tvAuthStatus.setTextColor(getColor(android.R.color.holo_green_dark))
            binding.etUsername.visibility = View.GONE
            binding.etPhone.visibility = View.GONE
            binding.etPassword.visibility = View.GONE
            binding.btnRegister.visibility = View.GONE
            binding.btnLogin.visibility = View.GONE
            binding.boatCard.visibility = View.VISIBLE
            binding.tvSelectedBoatName.text = "固件匹配: $boatName"
            binding.tvSelectedBoatName.visibility = View.VISIBLE
            if (hasBoatParams) {
                binding.tvUserAgreement.visibility = View.GONE
                binding.btnConnect.visibility = View.VISIBLE
            }
            Log.e("AuthDebug","DBINFO: $username   $boatName ")
        }
    }
    /**
     * If the device is already on this SSID, it skips the specifier and falls back to
     * requestWifiNetwork's plain Wi-Fi request. Otherwise it registers a specifier request with
     * ModeNetworkCallback mode 1. If registration throws, the callback is released and
     * MainUiRunnable code 3 is posted.
     */
    fun connectWifi(ssid: String, pwd: String) {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // connectionInfo reports the SSID in quotes, so it goes through cleanSsid before being
        // compared with the plain name.
        val currentSsid = wifiManager?.connectionInfo?.ssid

        if (cleanSsid(currentSsid) == ssid) {
            runOnUiThread(UiTextTask(this,ssid,2))
            connecting = true
            requestWifiNetwork()
            return
        }

        val spec = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(pwd)
            .build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(spec)
            .build()

        // Stored in the field because the unregister calls here, connectNextWifi and onDestroy all
        // read connectivityManager.
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback?.let {
            try { connectivityManager?.unregisterNetworkCallback(it) } catch (_: Exception) {}
            networkCallback = null
        }

        networkCallback = ModeNetworkCallback(this, 1)

        try {
            connecting = true
            binding.tvStatus.text = "状态:请求系统连接 $ssid，如果提示失败请再点一次"
            connectivityManager?.requestNetwork(request, networkCallback!!)
        } catch (_: Exception) {
            try {
                networkCallback?.let {
                    connectivityManager?.unregisterNetworkCallback(it)
                }
            } catch (_: Exception) {
            }
            networkCallback = null
            runOnUiThread(MainUiRunnable(this,3))
        }
    }
    /**
     * Runs BoatDataFetcher in lifecycleScope, so it is cancelled with the activity.
     */
    fun fetchBoatList(uid: String, token: String) {
        lifecycleScope.launch { BoatDataFetcher(this@MainActivity, uid, token).fetch() }
    }
    /**
     * Returns silently without fine location permission. It compares the cleaned SSIDs from the
     * last scan with the cleaned saved credentials and posts both the matches and the full saved
     * list to the main thread. Example: saved A, B and C, with B and D seen, gives matches [B].
     */
    fun scanKnownWifi(wifiManager: WifiManager) {
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Collected into a set, because several access points can broadcast the same SSID.
        val seenSsids: Set<String?> = wifiManager.scanResults
            .mapNotNull { cleanSsid(it.SSID) }
            .filter { it.isNotEmpty() }
            .toSet()

        val foundSsidList = ArrayList(seenSsids)

        // Saved SSIDs are cleaned the same way as scanned ones, so quoting differences do not stop
        // a match.
        val cleanedSaved = savedWifiList
            .mapNotNull { cred ->
                val ssid = cleanSsid(cred.first)
                val pwd = cred.second
                if (ssid != null) Pair(ssid, pwd) else null
            }
        val onlyFound = cleanedSaved
            .filter { savedItem ->
                foundSsidList.contains(savedItem.first)
            }
        runOnUiThread(ResultUiTask(onlyFound, this, cleanedSaved, 1))
    }

    /**
     * Asks for any Wi-Fi transport network with no specifier, for the case where the device
     * already sits on the target SSID. It replaces any earlier callback with ModeNetworkCallback
     * mode 0 and posts MainUiRunnable code 7 if registration throws.
     */
    fun requestWifiNetwork() {
        val builder = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        networkCallback?.let {
            try {
                connectivityManager?.unregisterNetworkCallback(it)
            } catch (_: Exception) {}
            networkCallback = null
        }

        networkCallback = ModeNetworkCallback(this,0)

        try {
            connectivityManager?.requestNetwork(builder, networkCallback!!)
        } catch (_: Exception) {
            runOnUiThread(MainUiRunnable(this,7))
        }
    }
    /**
     * Checks the phone number, the password length and, when registering, the username. Each
     * failure shows a dialog and returns. Only then is EnvironmentInfoLoader launched in
     * lifecycleScope with the trimmed values.
     */
    fun submitAuth(path: String, isRegister: Boolean) {
        val username = binding.etUsername.text.trim().toString()
        val phone = binding.etPhone.text.trim().toString()
        val pwd = binding.etPassword.text.trim().toString()
        // The number must have 11 digits, starting with 1 followed by 3 to 9: "13812345678" passes
        // and "12812345678" fails.
        val phonePattern = Pattern.compile("^1[3-9]\\d{9}$")
        if (!phonePattern.matcher(phone).matches()) {
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("请输入正确的11位手机号码")
                .setPositiveButton("确定", DismissClickListener(0))
                .show()
            return
        }
        // The password is trimmed first, so "  abc  " counts as 3 characters and is rejected.
        if (pwd.length < 6) {
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("密码长度不能少于6位")
                .setPositiveButton("确定", DismissClickListener(1))
                .show()
            return
        }
        if (isRegister) {
            // Allows only CJK ideographs in U+4E00 to U+9FA5 and ASCII letters, so digits, spaces
            // and punctuation fail.
            val regex = "^[\\u4e00-\\u9fa5a-zA-Z]+$"
            val pattern = Pattern.compile(regex)
            if (username.isEmpty() || !pattern.matcher(username).matches()) {
                AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("用户名只能由中文或英文组成")
                    .setPositiveButton("确定", DismissClickListener(2))
                    .show()
                return
            }
        }
        Log.d("AuthDebug", "--- 开始身份验证 ---")
        lifecycleScope.launch {
            EnvironmentInfoLoader(path, isRegister, username, phone, pwd)
        }
    }

    /**
     * Parses the Wi-Fi JSON into savedWifiList first, so the in-memory list is current before the
     * asynchronous preference write. The boat id and name stored are whatever selectedBoatId and
     * selectedBoatName hold at call time.
     */
    fun saveBoatParams(b: String, w: String) {
        savedWifiList = WifiJsonParser.parseWifiJson(w)
        getSharedPreferences(prefsName, MODE_PRIVATE)
            .edit()
            .putString(keyBoatParamsJson, b)
            .putString(keyWifiParamsJson, w)
            .putString(keyBoatId, selectedBoatId)
            .putString(keyBoatName, selectedBoatName)
            .apply()
    }

    /**
     * Clamps the level, so 150 becomes 100 and -5 becomes 0. Zero cancels the RC loop and runs
     * ResponseLevelTask code 4. A non-zero value starts task code 5 and a new RcOverrideLoop only
     * when no loop is active, so repeated non-zero updates never launch a second loop.
     * MainUiRunnable code 0 is posted in every case.
     */
    fun updateResponseLevel(level: Int) {
        responseLevel = level.coerceIn(0, 100)
        if (responseLevel == 0) {
            connectJob?.cancel()
            connectJob = null
            lifecycleScope.launch(Dispatchers.IO) { ArmActionLambda(this@MainActivity, null, 4).invoke(this, null) }
        } else {
            val job = connectJob
            if (job == null || !job.isActive) {
                lifecycleScope.launch(Dispatchers.IO) { ArmActionLambda(this@MainActivity, null, 5).invoke(this, null) }
                connectJob = lifecycleScope.launch(Dispatchers.IO) { RcOverrideLoop() }
            }
        }
        runOnUiThread(MainUiRunnable(this, 0))
    }

    /**
     * Shows the network-failure dialog (ArmActionLambda action 2); called on the main thread.
     */
    fun noConnectionFlag() {
        ArmActionLambda(this, null, 2).invoke(null, null)
    }

    /**
     * Switches between the connected control cards and the connect prompt. Going connected also
     * runs MavsdkTask code 4 on a new thread. Going disconnected shows the boat card
     * only when boat parameters exist. It changes views, so it must run on the main thread.
     */
    fun updateConnectedUi(connected: Boolean) {
        if (connected) {
            thread { MavsdkTask(4,this)() }
            binding.btnConnect.visibility = View.GONE
            binding.tvConnectStatus.visibility = View.VISIBLE
            binding.tvConnectStatus.text = "推进器已连接"
            binding.linktosailinfo.visibility = View.GONE
            binding.cardRC.visibility = View.VISIBLE
            binding.cardLoiter.visibility = View.VISIBLE
            binding.cardExpert.visibility = View.VISIBLE
            binding.btnUpgradeFireware.visibility = View.VISIBLE
            binding.boatCard.visibility = View.GONE
        } else {
            if (hasBoatParams) binding.boatCard.visibility = View.VISIBLE
            binding.btnConnect.visibility = View.VISIBLE
            binding.tvConnectStatus.visibility = View.VISIBLE
            binding.linktosailinfo.visibility = View.VISIBLE
            binding.cardRC.visibility = View.GONE
            binding.cardLoiter.visibility = View.GONE
            binding.cardExpert.visibility = View.GONE
            binding.btnUpgradeFireware.visibility = View.GONE
        }
    }

    /**
     * Each button gets its own ObjectRef, so its ThrottleTouchListener keeps its own job slot
     * while held. The roll and yaw values arrive unchanged: forward 400/0, reverse -400/0, turns
     * 200 with -300 or 300 yaw.
     */
    fun bindRepeatButton(
        button: ImageButton,
        roll: Int,
        yaw: Int,
        bridge: MavsdkBridge,
        scope: CoroutineScope
    ) {
        val heldJob = Ref.ObjectRef<Job?>()
        button.setOnTouchListener(ThrottleTouchListener(this,heldJob,scope,bridge,roll,yaw))
    }

    /**
     * Order matters: binding is inflated before checkLoginStatus writes views, and
     * checkLoginStatus fills uid and token before fetchBoatList reads them. Each
     * ButtonClickListener gets a distinct code that selects its action, and the first UI state
     * follows bridge.isConnected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvWebsite.text = "软件版本:1.32600915"
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        checkLoginStatus()
        binding.tvUserAgreement.setOnClickListener(ButtonClickListener(this, 0))
        binding.tvAppLink.setOnClickListener(ButtonClickListener(this, 9))
        binding.btnExit.setOnClickListener(ButtonClickListener(this, 10))
        binding.btnRegister.setOnClickListener(ButtonClickListener(this, 11))
        binding.btnLogin.setOnClickListener(ButtonClickListener(this, 12))
        binding.btnRefreshBoats.setOnClickListener(ButtonClickListener(this, 13))
        binding.btnSaveParams.setOnClickListener(ButtonClickListener(this, 14))
        binding.spinnerBoats.onItemSelectedListener = SpinnerSelectionListener(0, this)
        if (hasSavedLogin) {
            fetchBoatList(uid,token)
        }
        binding.rcRow1Ds.setOnClickListener(ButtonClickListener(this, 15))
        binding.rcRow1Dsjia.setOnClickListener(ButtonClickListener(this, 16))
        binding.rcRow1Dsjian.setOnClickListener(ButtonClickListener(this, 17))

        bindRepeatButton(binding.rcRow2Qj, 400, 0, bridge,CoroutineScope(Dispatchers.IO))
        bindRepeatButton(binding.rcRow4Xh, -400, 0, bridge,CoroutineScope(Dispatchers.IO))
        bindRepeatButton(binding.rcRow3Zq, 200, -300, bridge,CoroutineScope(Dispatchers.IO))
        bindRepeatButton(binding.rcRow3Yq, 200, 300, bridge,CoroutineScope(Dispatchers.IO))
        binding.layoutTelemetry.visibility = View.GONE
        binding.cardExpert.setOnClickListener(ButtonClickListener(this, 24))
        binding.layoutExpandableContent.visibility = View.GONE
        binding.layoutHeader.setOnClickListener(ButtonClickListener(this, 18))
        binding.seekRudderPower.setOnSeekBarChangeListener(CalibrationSeekBarListener(this,0))
        binding.seekThrottleResponse.setOnSeekBarChangeListener(CalibrationSeekBarListener(this,1))
        binding.seekLoitResponse.setOnSeekBarChangeListener(CalibrationSeekBarListener(this,2))
        binding.btnSaveRudderPower.setOnClickListener(ButtonClickListener(this, 19))
        binding.btnSaveThrottleResponse.setOnClickListener(ButtonClickListener(this, 20))
        binding.btnSaveLoitResponse.setOnClickListener(ButtonClickListener(this, 21))
        binding.btnResetGyroAndEKFWithAck.setOnClickListener(ButtonClickListener(this, 22))
        binding.btnStartCompassCal.setOnClickListener(ButtonClickListener(this, 23))
        thread { MavsdkTask(2,this)() }
        binding.btnUpgradeFireware.setOnClickListener(ButtonClickListener(this, 1))
        binding.rcRow3Arm.setOnClickListener(ButtonClickListener(this, 2))
        binding.rcRow5Steering.setOnClickListener(ButtonClickListener(this, 3))
        binding.rcRow5Manual.setOnClickListener(ButtonClickListener(this, 4))
        binding.rcRow5Loit.setOnClickListener(ButtonClickListener(this, 5))
        tts = TextToSpeech(this@MainActivity, TtsInitListener(this))
        if (bridge.isConnected()) {
            binding.tvConnectStatus.text = "推进器已连接"
            updateConnectedUi(true)
        } else {
            binding.tvConnectStatus.text = "点击按钮连接推进器"
            updateConnectedUi(false)
        }
        binding.btnConnect.setOnClickListener(ButtonClickListener(this, 6))
        // Runs after 2000 ms on uiHandler; onDestroy removes it if it is still pending.
        uiHandler.postDelayed(LinkCheckLoop(8, this), 2000)
        binding.btnRead.setOnClickListener(ButtonClickListener(this, 7))
        binding.btnWrite.setOnClickListener(ButtonClickListener(this, 8))
    }

    /**
     * Queued handler work is removed first, so nothing posted runs against a torn-down screen. The
     * process is unbound before the callback is unregistered. Each release has its own try, so one
     * failure does not skip the rest, and super.onDestroy runs last.
     */
    public override fun onDestroy() {
        uiHandler.removeCallbacksAndMessages(null)
        try {
            if (processBoundToNetwork) {
                connectivityManager?.bindProcessToNetwork(null)
                processBoundToNetwork = false
            }
        } catch (_: Exception) {
        }

        try {
            networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        } catch (_: Exception) {
        }
        networkCallback = null
        boundNetwork = null
        connectivityManager = null
        try {
            bridge.cleanup()
        } catch (_: Exception) {
        }
        try {
            tts.stop()
            tts.shutdown()
        } catch (_: Exception) {
        }
        connecting = false
        super.onDestroy()
    }
}
