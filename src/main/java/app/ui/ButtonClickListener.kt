/*
 * Turns a button press on the main activity into one of many actions: opening links, writing
 * firmware parameters, switching flight modes, connecting to the thruster over Wi-Fi, adjusting
 * cruise response, logging in, and opening dialogs. Each instance is bound to a single action code
 * at construction, and onClick branches on that code. Anything slow, such as parameter writes,
 * bridge tasks and network fetches, runs on a new thread or in a lifecycle coroutine. UI values
 * are read on the main thread before that work starts. The activity holds all shared state
 * (bridge, binding, flags, receivers), so this class keeps nothing between clicks except its two
 * constructor values.
 */
package app.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope

import com.cyrorix.linktosailgcs.MainActivity
import com.cyrorix.linktosailgcs.MavsdkBridge
import com.cyrorix.linktosailgcs.ConnectWifiAndFcuReceiver

import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

import org.json.JSONObject

import kotlin.concurrent.thread

/**
 * The action code is fixed at construction, so one listener always does the same job. Codes 0
 * through 23 have their own branch; any other value, negatives included, falls to the expert-mode
 * password dialog.
 */
class ButtonClickListener(private val activity: MainActivity, private val action: Int) :
    View.OnClickListener {

    /**
     * Runs on the main thread, as click callbacks do, so every branch may touch views directly.
     * Blocking work is handed off before it can stall the UI.
     */
    override fun onClick(v: View?) {
        val ctx = activity
        when (action) {
            0 -> { // Agreement
                ctx.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/useragreement")
                    )
                )
            }

            1 -> { // Write saved parameters
                // An empty stored string gives an empty map, which skips JSONObject. A non-empty
                // string that is not a JSON object makes the constructor throw, and that exception
                // leaves this click handler.
                val aesParams = if (ctx.boatParamsJson.isEmpty()) {
                    emptyMap<String, String>()
                } else {
                    val jsonObject = JSONObject(ctx.boatParamsJson)
                    jsonObject.keys().asSequence().associateWith { jsonObject.getString(it) }
                }

                // The map is flattened to key/value pairs so the task gets an ordered list it can
                // step through. The list length also sets the progress bar maximum.
                val aesParamList = aesParams.map { (key, value) ->
                    Pair(key, value)
                }
                // This branch builds a new MavsdkBridge instance rather than using ctx.bridge; the
                // task uses that instance.
                val bridge = MavsdkBridge()
                val layout = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(50, 50, 50, 50)
                    gravity = Gravity.CENTER
                }
                val progressBar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
                    // One progress step per parameter. With three saved parameters the bar runs
                    // 0..3; with none, max is 0.
                    max = aesParamList.size
                    progress = 0
                }
                val statusText = TextView(ctx).apply {
                    text = "准备写入参数…"
                    gravity = Gravity.CENTER
                    textSize = 16f
                }
                layout.addView(progressBar, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                layout.addView(statusText)
                // The dialog is not cancelable, so only code that holds a reference can close it.
                // That is why the dialog is passed to ParamWriteTask together with the bar and
                // text it updates.
                val progressDialog = AlertDialog.Builder(ctx)
                    .setTitle("正在升级固件")
                    .setView(layout)
                    .setCancelable(false)
                    .create()
                progressDialog.show()
                Thread(
                    ParamWriteTask(
                        ArrayList(aesParamList),
                        ctx, bridge, progressBar, statusText, progressDialog
                    )
                ).start()
            }

            // Unlike modes 3 to 5, this branch has no rate-limit check, so every tap launches
            // another coroutine.
            2 -> { // Launch command coroutine (mode 0)
                MainActivity.vibrate(ctx.applicationContext)
                ctx.lifecycleScope.launch {
                    CommandCoroutine(0, ctx).run()
                }
            }

            3 -> { // Switch to Steering
                // checkRateLimit is handed the tap-time record kept for this button; when it
                // returns false the tap is ignored without vibration.
                if (MainActivity.checkRateLimit(ctx, ctx.steeringTapTimes)) {
                    MainActivity.vibrate(ctx.applicationContext)
                    // The mode switch is called synchronously on the main thread and reports
                    // success as a boolean, which is only logged here.
                    if (ctx.bridge.setArdupilotFlightMode(3)) {
                        Log.i("MavsdkBridge", "切换到 Steering 成功")
                    } else {
                        Log.e("MavsdkBridge", "切换模式失败")
                    }
                }
            }

            4 -> { // Switch to Manual
                if (MainActivity.checkRateLimit(ctx, ctx.manualTapTimes)) {
                    MainActivity.vibrate(ctx.applicationContext)

                    if (ctx.bridge.setArdupilotFlightMode(0)) {
                        Log.i("MavsdkBridge", "切换到 Manual 成功")
                    } else {
                        Log.e("MavsdkBridge", "切换模式失败")
                    }
                }
            }

            5 -> { // Launch command coroutine (mode 2)
                if (MainActivity.checkRateLimit(ctx, ctx.loiterTapTimes)) {
                    MainActivity.vibrate(ctx.applicationContext)
                    // The loiter button is disabled before the coroutine starts, so a second tap
                    // cannot launch a parallel command; nothing in this branch turns it back on.
                    ctx.binding.rcRow5Loit.isEnabled = false // UI操作在主线程
                    ctx.lifecycleScope.launch {
                        CommandCoroutine(2, ctx).run()
                    }
                }
            }

            6 -> { // Connect FCU
                // If the bridge already reports a connection, only the UI is refreshed and no
                // Wi-Fi work is done.
                if (ctx.bridge.isConnected()) {
                    ctx.binding.tvConnectStatus.text = "推进器已连接"
                    ctx.updateConnectedUi(true)
                } else {
                    if (ctx.hasBoatParams) {
                        // connecting guards against overlapping attempts. Every early return below
                        // resets it to false; after a scan has been started it stays true here.
                        if (!ctx.connecting) {
                            ctx.connecting = true
                            ctx.binding.tvConnectStatus.text = "状态:正在连接推进器"

                            // 检查位置权限和位置服务
                            val hasLocationPermission = ActivityCompat.checkSelfPermission(
                                ctx, Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED

                            // Wi-Fi scan results on Android require fine location permission and
                            // location services. The scan is abandoned if either is missing.
                            if (hasLocationPermission) {
                                // 检查位置服务是否开启
                                val locationManager =
                                    ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                                if (locationManager?.isLocationEnabled != true) {
                                    ctx.runOnUiThread(
                                        MainUiRunnable(
                                            ctx,
                                            6
                                        )
                                    )
                                    ctx.connecting = false
                                    return
                                }
                            } else {
                                // Asking for permission ends this attempt, and the result arrives
                                // in the activity's permission callback. The user must tap again
                                // after granting.
                                ActivityCompat.requestPermissions(
                                    ctx,
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                    100
                                )
                                ctx.connecting = false
                                return
                            }

                            ctx.connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val wifiManager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

                            if (wifiManager == null) {
                                ctx.binding.tvStatus.text = "状态: 无法获取 WifiManager"
                                ctx.connecting = false
                                return
                            }
                            // From Android Q apps cannot switch Wi-Fi on themselves. Those devices
                            // get a UI prompt and the attempt stops; older ones try the deprecated
                            // setter and carry on.
                            if (!wifiManager.isWifiEnabled) {
                                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    ctx.runOnUiThread(MainUiRunnable(ctx, 2))
                                    ctx.connecting = false
                                    return
                                } else {
                                    ctx.binding.tvStatus.text = "状态: WiFi未开启，正在尝试开启..."
                                    @Suppress("DEPRECATION")
                                    wifiManager.isWifiEnabled = true
                                }
                            }

                            // 已连接到目标 WiFi 时跳过扫描
                            val currentConnectedSsid = MainActivity.cleanSsid(wifiManager.connectionInfo?.ssid)
                            // If the phone is already on a saved SSID, scanning is skipped. Both
                            // sides go through cleanSsid before comparison, so quoted and unquoted
                            // forms of the same name match.
                            if (!currentConnectedSsid.isNullOrEmpty()) {
                                val targetNetwork = ctx.savedWifiList
                                    .mapNotNull { cred -> MainActivity.cleanSsid(cred.first)?.let { Pair(it, cred.second) } }
                                    .firstOrNull { it.first == currentConnectedSsid }

                                if (targetNetwork != null) {
                                    ctx.runOnUiThread(DetectedConnectionRunnable(ctx, targetNetwork, 0))
                                    Log.i("WifiConnect", "Already connected to target SSID: ${targetNetwork.first}, skipping scan.")
                                    // The network request starts directly after the
                                    // detected-connection UI is queued. No scan receiver is
                                    // registered on this path.
                                    ctx.requestWifiNetwork()
                                    return
                                }
                            }

                            ctx.binding.tvStatus.text = "状态: 正在扫描附近 WiFi..."
                            val handler = Handler(Looper.getMainLooper())
                            // scanCompleted is shared by this method, the receiver and the timeout
                            // task. Whichever of them sets it first handles the result, and the
                            // rest see it set and skip their work.
                            val scanCompleted = Ref.BooleanRef()
                            val scanTimeoutRunnable = ScanTimeoutTask(scanCompleted, ctx, wifiManager)

                            // The receiver is registered before startScan, so a result that
                            // arrives at once is not missed. It is stored on the activity so the
                            // timeout or fallback path can unregister it later.
                            ctx.wifiReceiver = ConnectWifiAndFcuReceiver(scanCompleted, handler, scanTimeoutRunnable, ctx, wifiManager)
                            val intentFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                            ctx.registerReceiver(ctx.wifiReceiver, intentFilter)

                            // startScan returns false when the system throttles scans. The code
                            // then uses cached results, cancels the pending timeout and drops the
                            // receiver.
                            if (!wifiManager.startScan()) {
                                if (!scanCompleted.element) {
                                    scanCompleted.element = true
                                    handler.removeCallbacks(scanTimeoutRunnable)
                                    ctx.binding.tvStatus.text = "状态: 系统限制扫描频率，使用缓存数据..."
                                    ctx.scanKnownWifi(wifiManager)
                                    // startScan 失败时也取消注册广播接收器
                                    ctx.wifiReceiver?.let {
                                        // Unregistering a receiver that is no longer registered
                                        // throws, for example if another path already removed it;
                                        // that exception is swallowed.
                                        try { ctx.unregisterReceiver(it) } catch (e: Exception) { /* 忽略 */ }
                                        ctx.wifiReceiver = null
                                    }
                                }
                            } else {
                                // If no scan broadcast arrives within 5000 ms, the timeout task
                                // takes over.
                                handler.postDelayed(scanTimeoutRunnable, 5000)
                            }
                        } else {
                            // QUEUE_FLUSH interrupts any speech in progress, so repeated taps do
                            // not stack announcements.
                            ctx.tts.speak(
                                "正在连接中，请勿重复操作",
                                TextToSpeech.QUEUE_FLUSH,
                                null,
                                null
                            )
                        }
                    } else {
                        AlertDialog.Builder(ctx)
                            .setTitle("提示")
                            .setMessage("请先注册登录后保存推进器固件，连接推进器后将无法使用固件匹配功能！")
                            .setPositiveButton("确定", DismissClickListener(3))
                            .show()
                    }
                }
            }

            7 -> {
                // MavsdkTask is invoked as a function on a new thread so the bridge call does not
                // block the UI.
                thread { MavsdkTask(6, ctx)() }
            }

            8 -> { // Save Parameter
                // The id is parsed from paramValueInput and the value is taken from
                // paramNameInput, as the code reads these fields.
                val idStr = ctx.binding.paramValueInput.text.toString()
                val valueStr = ctx.binding.paramNameInput.text.toString()

                // "12.5" gives 12.5f; "abc" or an empty field gives null and shows the
                // rule-violation message without starting a thread.
                val id = idStr.toFloatOrNull()
                val value = valueStr.uppercase()

                if (id != null) {
                    thread(block = ParamWriter(ctx, value, id))
                } else {
                    ctx.binding.paramResultText.text = "不符规则的输入！"
                }
            }

            9 -> { // Download latest app
                ctx.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/static/AppLatest.apk")
                    )
                )
            }

            10 -> { // Exit
                // finishAffinity closes this task's activities, onDestroy is then called directly
                // so its cleanup runs before System.exit(0) ends the process.
                ctx.finishAffinity()
                ctx.onDestroy()
                System.exit(0)
            }

            11 -> { // Register
                // The boolean tells submitAuth whether this is registration (true) or login
                // (false).
                ctx.submitAuth("https://app.example/reg4app", true)
            }

            12 -> { // Login
                ctx.submitAuth("https://app.example/login4app", false)
            }

            13 -> {
                // Both server actions need a saved login, because uid and token come from it.
                if (ctx.hasSavedLogin) {
                    ctx.fetchBoatList(ctx.uid, ctx.token)
                } else {
                    Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show()
                }
            }

            14 -> {
                if (!ctx.hasSavedLogin) {
                    Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show()
                } else {
                    val boatId = ctx.selectedBoatId
                    if (boatId != null) {
                        // The boat id is read on the main thread before the background task
                        // starts.
                        Thread(BidParamTask(ctx.uid, ctx.token, boatId, ctx)).start()
                    } else {
                        Toast.makeText(ctx, "请先选择船只", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            15 -> {
                MainActivity.vibrate(ctx.applicationContext)
                // This toggles between off and cruise. At level 0 it becomes 30; any other level,
                // for example 35 after adjustments, drops back to 0.
                if (ctx.responseLevel == 0) {
                    ctx.updateResponseLevel(30)
                    ctx.tts.speak("启动定速巡航", TextToSpeech.QUEUE_FLUSH, null, null)
                } else {
                    ctx.updateResponseLevel(0)
                    ctx.tts.speak("取消定速巡航", TextToSpeech.QUEUE_FLUSH, null, null)
                }
            }

            16 -> {
                MainActivity.vibrate(ctx.applicationContext)
                // The level steps by 5 in either direction; this branch does not clamp the result
                // itself.
                ctx.updateResponseLevel(ctx.responseLevel + 5)

            }

            17 -> {
                MainActivity.vibrate(ctx.applicationContext)
                ctx.updateResponseLevel(ctx.responseLevel - 5)
            }

            18 -> {
                // The arrow rotates 180 degrees when the panel opens and back to 0 when it closes.
                // The background task runs only on opening.
                if (ctx.binding.layoutExpandableContent.visibility == View.GONE) {
                    ctx.binding.layoutExpandableContent.visibility = View.VISIBLE
                    ctx.binding.expandArrow.animate().rotation(180f).setDuration(200).start()

                    thread { MavsdkTask(7, ctx)() }

                } else {
                    ctx.binding.layoutExpandableContent.visibility = View.GONE
                    ctx.binding.expandArrow.animate().rotation(0f).setDuration(200).start()
                }
            }

            19 -> { // Save first slider value
                if (!ctx.bridge.isConnected()) {
                    Toast.makeText(ctx, "推进器未连接，无法保存", Toast.LENGTH_SHORT).show()
                } else {
                    // The slider's progress is read on the main thread and the captured integer is
                    // passed to the worker, which then never touches the view.
                    val offset = ctx.binding.seekRudderPower.progress
                    thread(block = WriteParamLambda(
                        offset, 0, ctx))
                }
            }

            20 -> { // Save second slider value
                if (!ctx.bridge.isConnected()) {
                    Toast.makeText(ctx, "推进器未连接，无法保存", Toast.LENGTH_SHORT).show()
                } else {
                    val offset = ctx.binding.seekThrottleResponse.progress
                    thread(block = WriteParamLambda(
                        offset, 1, ctx))
                }
            }

            21 -> { // Save gain slider value
                if (!ctx.bridge.isConnected()) {
                    Toast.makeText(ctx, "推进器未连接，无法保存", Toast.LENGTH_SHORT).show()
                } else {
                    // Progress is scaled to a fraction, so 75 becomes 0.75f.
                    val gain = ctx.binding.seekLoitResponse.progress / 100.0f
                    thread(block = WriteLoitGainLambda(
                        gain, ctx))
                }
            }

            22 -> { // 传感器重置
                if (!ctx.bridge.isConnected()) {
                    Toast.makeText(ctx, "推进器未连接，无法重置", Toast.LENGTH_SHORT).show()
                } else {
                    // The toast is shown before the reset starts, because the task on the worker
                    // thread cannot show it.
                    Toast.makeText(ctx, "正在重置传感器，请确保船体/推进器绝对静止...", Toast.LENGTH_SHORT).show()
                    thread { MavsdkTask(8, ctx)() }
                }
            }

            23 -> { // 传感器校准
                if (!ctx.bridge.isConnected()) {
                    Toast.makeText(ctx, "推进器未连接", Toast.LENGTH_SHORT).show()
                } else {
                    AlertDialog.Builder(ctx)
                        .setTitle("校准提示")
                        .setMessage("请在未解锁状态和空旷的平地上校准传感器，请远离金属物件，校准完成后系统将自动重启,出现进度条时请在各个轴上缓慢旋转顶流机！")
                        .setPositiveButton("确定", DisconnectDialogListener(ctx, 1))
                        .setNegativeButton("取消", DismissClickListener(4))
                        .setCancelable(false)
                        .show()
                }
            }

            else -> { // Expert Mode
                val input = EditText(ctx).apply {
                    // 设置输入类型为密码文本
                    inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    hint = "请输入密码"
                    // 設置 EditText 的佈局參數，添加左右外邊距以增加留白
                    val editTextLayoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // Margins and padding in this dialog are raw pixel values, not scaled for
                        // screen density.
                        marginStart = 40
                        marginEnd = 40
                    }
                    layoutParams = editTextLayoutParams
                }
                val container = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(20, 10, 20, 0)
                    addView(input)
                }
                // ExpertModeClickListener gets the EditText so it can read the password when
                // confirm is pressed. The null negative listener just dismisses the dialog.
                val listener = ExpertModeClickListener(input, ctx, action = 0)
                AlertDialog.Builder(ctx)
                    .setTitle("专家模式验证")
                    .setView(container)
                    .setPositiveButton("确定", listener)
                    .setNegativeButton("取消", null)
                    .show()
            }
        }
    }
}
