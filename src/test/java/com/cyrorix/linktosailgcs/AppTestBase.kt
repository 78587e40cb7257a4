package com.cyrorix.linktosailgcs

import android.content.Context
import android.view.View
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.BoatServiceStub
import stubs.FlightControllerStub
import stubs.Phone
import stubs.PhoneConnectivityShadow
import java.nio.file.Paths

/** Runs MainActivity against fresh stand-ins for each test: the boat-owner service and the flight controller. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneConnectivityShadow::class])
abstract class AppTestBase {
    // Started inside each test, after Robolectric installs its security provider, so both ends agree on it.
    val service = BoatServiceStub(Paths.get("stubs/boat-service-data.json"), Paths.get("target/stub-tls/server.p12"), "changeit", 443)
    val fc = FlightControllerStub()
    private var controller: ActivityController<MainActivity>? = null
    val a: MainActivity get() = controller!!.get()

    @Before
    fun phoneOn() {
        Phone.radioOn(ssids = listOf("SAIL-1001"))
        Phone.requests.clear()
        service.start()
        fc.start()
    }

    @After
    fun phoneOff() {
        runCatching { controller?.pause()?.stop()?.destroy() }
        MavsdkBridge().cleanup()
        fc.stop()
        service.stop()
    }

    fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return a
    }

    /** A saved login with saved boat parameters and Wi-Fi list, as checkLoginStatus reads them. */
    fun saveLogin(params: String = "{\"MOT_THR_MIN\":\"20\",\"WP_SPEED\":\"2.5\"}", wifi: String = "{\"SAIL-1001\":\"12345678\"}") {
        RuntimeEnvironment.getApplication().getSharedPreferences("my_wmts_prefs", Context.MODE_PRIVATE).edit()
            .putString("user_token", "t0k3n").putString("user_uid", "10001").putString("user_name", "Tester")
            .putString("user_mobile", "13800000000").putString("saved_boat_params_json", params)
            .putString("saved_wifi_params_json", wifi).putString("saved_boat_id", "b1001")
            .putString("saved_boat_name", "云帆一号").commit()
    }

    fun waitUntil(ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out:\n" + Phone.screen(a) }
            Phone.waitReal(100)
        }
    }

    fun tap(id: String) = Phone.tap(a, id)

    fun dialogMessage(): String? = Phone.dialog()?.let { org.robolectric.Shadows.shadowOf(it).message?.toString() }

    fun toasted(text: String) = ShadowToast.showedToast(text)

    fun shown(v: View) = v.visibility == View.VISIBLE

    /** Saved login and parameters, then the connect button, up to the connected cards. */
    fun connect(): MainActivity {
        saveLogin()
        start()
        tap("btnConnect")
        waitUntil(15000) { shown(a.binding.cardRC) }
        return a
    }
}
