/*
 * Stands in for the phone: the Android host's radio (location, Wi-Fi scan, Wi-Fi network requests)
 * and its screen and fingers, under Robolectric. PhoneHost drives it from standard input; the app's
 * Robolectric tests can call the same functions (and must list PhoneConnectivityShadow in
 * @Config(shadows = ...) for Wi-Fi requests to be answered).
 */
package stubs

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

/**
 * The system's answer to ConnectivityManager.requestNetwork, which the stock shadow only records:
 * on the main looper, onAvailable(new Network) when Wi-Fi is on and (for a WifiNetworkSpecifier)
 * its SSID is among the scan results; otherwise onUnavailable, after the request's timeout if it
 * had one (fake clock), else at once. A callback unregistered before the answer gets none.
 */
@Implements(ConnectivityManager::class)
class PhoneConnectivityShadow : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, cb: ConnectivityManager.NetworkCallback) {
        super.requestNetwork(request, cb)
        answer(request, cb, 0)
    }

    @Implementation
    override fun requestNetwork(request: NetworkRequest, cb: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
        super.requestNetwork(request, cb, timeoutMs)
        answer(request, cb, timeoutMs)
    }

    private fun answer(request: NetworkRequest, cb: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
        val ssid = (request.networkSpecifier as? WifiNetworkSpecifier)?.ssidPatternMatcher?.path
        val ok = request.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && Phone.wifi().isWifiEnabled &&
            (ssid == null || ssid in Phone.ssidsInAir())
        Phone.requests.add(Pair(ssid ?: "(any Wi-Fi)", ok))
        val main = Handler(Looper.getMainLooper())
        if (ok) {
            main.post {
                if (cb in getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(Phone.nextNetId++))
            }
        } else {
            main.postDelayed({
                if (cb in getNetworkCallbacks()) {
                    unregisterNetworkCallback(cb) // the system drops a request it answered unavailable
                    cb.onUnavailable()
                }
            }, timeoutMs.toLong())
        }
    }
}

object Phone {
    @JvmField var nextNetId = 100
    /** Every Wi-Fi request the app made: requested SSID (or "(any Wi-Fi)") and whether it was granted. */
    @JvmField val requests = ArrayList<Pair<String, Boolean>>()

    private val app: Context get() = RuntimeEnvironment.getApplication()
    @JvmStatic fun wifi(): WifiManager = app.getSystemService(WifiManager::class.java)

    // ---- radio -------------------------------------------------------------------------------

    /** All of the phone's radio at once: permissions, location on at lat/lon, Wi-Fi on, SSIDs seen. */
    @JvmStatic fun radioOn(lat: Double = 30.5, lon: Double = 114.3, ssids: List<String> = listOf("SAIL-1001")) {
        grantLocation()
        setLocation(lat, lon)
        setWifiEnabled(true)
        setSsidsInAir(ssids)
    }

    /** Same, from -Dphone.location=lat,lon and -Dphone.ssids=A,B (defaults 30.5,114.3 and SAIL-1001). */
    @JvmStatic fun radioFromProperties() {
        val loc = System.getProperty("phone.location", "30.5,114.3").split(",").map { it.trim().toDouble() }
        val ssids = System.getProperty("phone.ssids", "SAIL-1001").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        radioOn(loc[0], loc[1], ssids)
    }

    @JvmStatic fun grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** Location on, GPS on, last known GPS fix at lat/lon (the fused client fails under Robolectric). */
    @JvmStatic fun setLocation(lat: Double, lon: Double, enabled: Boolean = true) {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(enabled)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Suppress("DEPRECATION")
    @JvmStatic fun setWifiEnabled(on: Boolean) { wifi().isWifiEnabled = on }

    /** The scan results; ShadowWifiManager.startScan then broadcasts SCAN_RESULTS_AVAILABLE_ACTION on the main looper. */
    @JvmStatic fun setSsidsInAir(ssids: List<String>) {
        shadowOf(wifi()).setScanResults(ssids.mapIndexed { i, s ->
            ShadowScanResult.newInstance(s, "02:00:00:00:10:%02x".format(i), "[WPA2-PSK-CCMP][ESS]", -50, 2437)
        })
        shadowOf(wifi()).setStartScanSucceeds(true)
    }

    @JvmStatic fun ssidsInAir(): List<String> = wifi().scanResults.map { it.SSID }

    /** The phone already sits on this Wi-Fi (WifiManager.connectionInfo; the shadow quotes it as Android does); null: none. */
    @JvmStatic fun setCurrentSsid(ssid: String?) {
        val info = ShadowWifiInfo.newInstance()
        if (ssid != null) shadowOf(info).setSSID(ssid)
        shadowOf(wifi()).setConnectionInfo(info)
    }

    // ---- time --------------------------------------------------------------------------------

    /** Idles the main looper in 50 ms steps while the same real time passes, so background threads progress too. */
    @JvmStatic fun waitReal(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + ms * 1_000_000
        do {
            Thread.sleep(50)
            looper.idleFor(Duration.ofMillis(50))
        } while (System.nanoTime() < end)
    }

    // ---- fingers -----------------------------------------------------------------------------

    @JvmStatic fun view(activity: Activity, id: String): View {
        val res = activity.resources.getIdentifier(id, "id", activity.packageName)
        require(res != 0) { "no id $id" }
        return activity.findViewById(res) ?: throw IllegalArgumentException("no view $id")
    }

    @JvmStatic fun tap(activity: Activity, id: String) { view(activity, id).performClick() }
    @JvmStatic fun type(activity: Activity, id: String, text: String) { (view(activity, id) as EditText).setText(text) }
    @JvmStatic fun pick(activity: Activity, id: String, index: Int) {
        (view(activity, id) as Spinner).setSelection(index)
        shadowOf(Looper.getMainLooper()).idle()
    }
    @JvmStatic fun slide(activity: Activity, id: String, n: Int) { (view(activity, id) as SeekBar).progress = n }
    @JvmStatic fun press(activity: Activity, id: String) = touch(view(activity, id), MotionEvent.ACTION_DOWN)
    @JvmStatic fun release(activity: Activity, id: String) = touch(view(activity, id), MotionEvent.ACTION_UP)
    private fun touch(v: View, action: Int) {
        val t = SystemClock.uptimeMillis()
        val ev = MotionEvent.obtain(t, t, action, v.width / 2f, v.height / 2f, 0)
        v.dispatchTouchEvent(ev)
        ev.recycle()
    }

    /** The latest AlertDialog if it is showing. */
    @JvmStatic fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** which: positive, negative or neutral. */
    @JvmStatic fun dialogButton(which: String) {
        val d = dialog() ?: throw IllegalStateException("no dialog")
        val b = when (which) {
            "positive" -> AlertDialog.BUTTON_POSITIVE
            "negative" -> AlertDialog.BUTTON_NEGATIVE
            "neutral" -> AlertDialog.BUTTON_NEUTRAL
            else -> throw IllegalArgumentException("positive, negative or neutral")
        }
        d.getButton(b).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog hands the click on through its handler
    }

    @JvmStatic fun dialogItem(n: Int) { shadowOf(dialog() ?: throw IllegalStateException("no dialog")).clickOnItem(n) }

    @JvmStatic fun dialogType(text: String) {
        val d = dialog() ?: throw IllegalStateException("no dialog")
        val et = allViews(d.window!!.decorView).filterIsInstance<EditText>().firstOrNull()
            ?: throw IllegalStateException("no text field in the dialog")
        et.setText(text)
    }

    private fun allViews(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else listOf(v)

    // ---- screen ------------------------------------------------------------------------------

    private var lastBrowser: String? = null

    /** The screen as text: visible views (id, text), an open dialog, the last toast, speech and browser intent. */
    @JvmStatic fun screen(activity: Activity, tts: TextToSpeech? = null): String {
        val sb = StringBuilder()
        if (activity.isFinishing) sb.append("(activity finishing)\n")
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        for (i in 0 until content.childCount) dumpView(content.getChildAt(i), "", sb)
        dialog()?.let { d ->
            val sd = shadowOf(d)
            sb.append("dialog: ").append(sd.title ?: "").append('\n')
            sd.message?.takeIf { it.isNotEmpty() }?.let { sb.append("  message: ").append(it).append('\n') }
            d.listView?.adapter?.let { a -> for (i in 0 until a.count) sb.append("  item $i: ").append(a.getItem(i)).append('\n') }
            sd.view?.let { dumpView(it, "  ", sb) }
            for ((name, b) in listOf("positive" to AlertDialog.BUTTON_POSITIVE, "negative" to AlertDialog.BUTTON_NEGATIVE, "neutral" to AlertDialog.BUTTON_NEUTRAL)) {
                val btn = d.getButton(b)
                if (btn != null && btn.visibility == View.VISIBLE && !btn.text.isNullOrEmpty()) sb.append("  $name: ${btn.text}\n")
            }
        }
        ShadowToast.getTextOfLatestToast()?.let { sb.append("toast: ").append(it).append('\n') }
        val speech = tts ?: ShadowTextToSpeech.getLastTextToSpeechInstance()
        speech?.let { shadowOf(it).lastSpokenText }?.let { sb.append("spoken: ").append(it).append('\n') }
        var next: Intent? = shadowOf(activity).nextStartedActivity
        while (next != null) {
            if (next.action == Intent.ACTION_VIEW) lastBrowser = next.dataString
            next = shadowOf(activity).nextStartedActivity
        }
        lastBrowser?.let { sb.append("browser: ").append(it).append('\n') }
        return sb.toString()
    }

    private fun dumpView(v: View?, indent: String, sb: StringBuilder) {
        if (v == null || v.visibility != View.VISIBLE) return
        val name = if (v.id != View.NO_ID) try { v.resources.getResourceEntryName(v.id) } catch (_: Exception) { null } else null
        val tag = if (name != null) "[$name] " else ""
        val off = if (!v.isEnabled) " (disabled)" else ""
        val line = when (v) {
            is Spinner -> "spinner " + (0 until (v.adapter?.count ?: 0)).joinToString(" | ") { i ->
                (if (i == v.selectedItemPosition) "*" else "") + v.adapter.getItem(i)
            }
            is SeekBar -> "slider ${v.progress}/${v.max}"
            is ProgressBar -> if (v.isIndeterminate) "progress (spinning)" else "progress ${v.progress}/${v.max}"
            is EditText -> if (v.text.isNullOrEmpty()) "edit (hint: ${v.hint ?: ""})" else "edit \"${v.text}\""
            is android.widget.Button -> "button \"${v.text}\""
            is TextView -> if (v.text.isNullOrEmpty() && name == null) null else "\"${v.text}\""
            is ImageButton -> "imagebutton"
            is ImageView -> if (name != null) "image" else null
            is ViewGroup -> if (name != null) (if (v.hasOnClickListeners()) "(tappable)" else "") else null
            else -> if (name != null) v.javaClass.simpleName else null
        }
        if (line != null) sb.append(indent).append(tag).append(line).append(off).append('\n')
        if (v is ViewGroup && v !is Spinner) {
            val inner = if (name != null) "$indent  " else indent
            for (i in 0 until v.childCount) dumpView(v.getChildAt(i), inner, sb)
        }
    }

    // ---- commands ----------------------------------------------------------------------------

    /**
     * Runs one command line (tap, type, pick, press, release, slide, dialog, item, dialogtype, wait,
     * show); returns an error text or null. "quit" is the caller's.
     */
    @JvmStatic fun command(activity: Activity, line: String): String? {
        val parts = line.trim().split(Regex("\\s+"), limit = 3)
        val cmd = parts[0]
        val arg = parts.getOrNull(1) ?: ""
        val rest = line.trim().split(Regex("\\s+"), limit = 2).getOrNull(1) ?: ""
        try {
            when (cmd) {
                "", "show" -> {}
                "tap" -> tap(activity, arg)
                "type" -> type(activity, arg, parts.getOrNull(2) ?: "")
                "pick" -> pick(activity, arg, parts[2].trim().toInt())
                "press" -> press(activity, arg)
                "release" -> release(activity, arg)
                "slide" -> slide(activity, arg, parts[2].trim().toInt())
                "dialog" -> dialogButton(arg)
                "item" -> dialogItem(arg.toInt())
                "dialogtype" -> dialogType(rest)
                "wait" -> waitReal((rest.toDouble() * 1000).toLong())
                else -> return "unknown command: $cmd"
            }
        } catch (e: Exception) {
            return "error: $e"
        }
        return null
    }
}
