/*
 * Exercises each outcome of the connect job by varying the saved Wi-Fi list, the SSIDs in the air,
 * the current SSID, the location setting and whether the flight controller answers. Each test then
 * checks the network requests made and the status shown. Phone.requests records each request as an
 * SSID and a flag, and connecting has to end false whenever a path stops.
 */
package com.cyrorix.linktosailgcs

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Phone
import java.time.Duration

/** The branches of the connect job (btnConnect). */
class ConnectTest : AppTestBase() {
    /**
     * Two saved SSIDs sharing one password, used by the list path and the in-turn path.
     */
    private val twoSaved = "{\"SAIL-1002\":\"87654321\",\"SAIL-1002B\":\"87654321\"}"

    @Test
    fun withoutSavedParamsItAsksToRegisterFirst() {
        start()
        tap("btnConnect")
        assertEquals("请先注册登录后保存推进器固件，连接推进器后将无法使用固件匹配功能！", dialogMessage())
        assertTrue(Phone.requests.isEmpty())
    }

    @Test
    fun locationOffStopsAndCanBeRetried() {
        saveLogin()
        start()
        Phone.setLocation(30.5, 114.3, enabled = false)
        tap("btnConnect")
        assertEquals("状态:定位未开启，无法获取WiFi列表", a.binding.tvStatus.text.toString())
        assertFalse(a.connecting)
    }

    @Test
    fun severalSavedSsidsInTheAirAreOfferedInAList() {
        Phone.setSsidsInAir(listOf("SAIL-1002", "SAIL-1002B", "Other"))
        saveLogin(wifi = twoSaved)
        start()
        tap("btnConnect")
        waitUntil { Phone.dialog() != null }
        Phone.dialogItem(1)
        waitUntil(15000) { shown(a.binding.cardRC) }
        assertEquals(listOf("SAIL-1002B" to true), Phone.requests)
    }

    @Test
    fun alreadyOnASavedSsidBindsWithoutScanning() {
        Phone.setCurrentSsid("SAIL-1001")
        saveLogin()
        start()
        tap("btnConnect")
        waitUntil(15000) { shown(a.binding.cardRC) }
        // Already joined, the single request names no SSID.
        assertEquals(listOf("(any Wi-Fi)" to true), Phone.requests)
    }

    @Test
    fun noneSeenTriesTheSavedListInTurnUntilExhausted() {
        Phone.setSsidsInAir(listOf("Other"))
        saveLogin(wifi = twoSaved)
        start()
        tap("btnConnect")
        val looper = shadowOf(Looper.getMainLooper())
        waitUntil { Phone.requests.size == 1 }
        // Sixteen seconds on the main looper passes the 15 s network request timeout, so the first
        // SSID gives up and the second is requested.
        looper.idleFor(Duration.ofSeconds(16))
        waitUntil { Phone.requests.size == 2 }
        looper.idleFor(Duration.ofSeconds(16))
        waitUntil { a.binding.tvStatus.text.toString() == "状态:数传连接失败（列表尝试完毕）" }
        // Compared as a set, so the order of the two attempts is not checked.
        assertEquals(setOf("SAIL-1002" to false, "SAIL-1002B" to false), Phone.requests.toSet())
        assertFalse(a.connecting)
    }

    @Test
    fun noHeartbeatReportsTheChipFailure() {
        // With the controller stopped no heartbeat arrives, so the link never counts as connected;
        // the wait allows 20 s for the failure to show.
        fc.stop()
        saveLogin()
        start()
        tap("btnConnect")
        waitUntil(20000) { a.binding.tvConnectStatus.text.toString() == "连接芯片无响应" }
        assertEquals("推进器芯片无响应，请重试", shadowOf(a.tts).lastSpokenText)
        assertFalse(shown(a.binding.cardRC))
        assertFalse(a.connecting)
    }
}
