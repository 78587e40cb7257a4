/*
 * Drives MainActivity's account flow through its views: register, login, the input checks, a
 * server refusal, an unreachable service, refreshing the boat list and saving boat parameters,
 * then connecting. Each test types the name, phone and password fields and taps a button through
 * auth, then polls the binding or the open dialog until the expected state appears. login() is the
 * shared path and ends once the spinner holds two boats.
 */
package com.cyrorix.linktosailgcs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Phone

class AccountTest : AppTestBase() {
    /**
     * All three fields are typed on every call, so an empty name replaces any earlier one; login
     * calls leave it empty.
     */
    private fun auth(button: String, phone: String, pwd: String, name: String = "") {
        Phone.type(a, "etUsername", name)
        Phone.type(a, "etPhone", phone)
        Phone.type(a, "etPassword", pwd)
        tap(button)
    }

    private fun login() {
        start()
        auth("btnLogin", "13800000000", "secret123")
        waitUntil { a.binding.spinnerBoats.count == 2 }
    }

    @Test
    fun registerWelcomesTheNewUser() {
        start()
        auth("btnRegister", "13911112222", "abc12345", "小明")
        waitUntil { a.binding.tvAuthStatus.text.startsWith("欢迎回来") }
        // Masking keeps the first three and last four digits, so 13911112222 is shown as
        // 139****2222.
        assertEquals("欢迎回来: 小明  139****2222", a.binding.tvAuthStatus.text.toString())
        assertEquals("认证成功,程序将自动登录，固件升级功能已解锁!", dialogMessage())
        assertTrue(shown(a.binding.boatCard))
    }

    @Test
    fun inputChecksStopBeforeTheService() {
        start()
        // This number has eleven digits yet is refused, so the phone check covers more than
        // length.
        auth("btnRegister", "12812345678", "abc12345", "小明")
        assertEquals("请输入正确的11位手机号码", dialogMessage())
        Phone.dialogButton("positive")
        // Seven characters with the spaces but three without, so the six-character rule does not
        // count the spaces.
        auth("btnLogin", "13911112222", "  abc  ")
        assertEquals("密码长度不能少于6位", dialogMessage())
        Phone.dialogButton("positive")
        // The space and the digit each break the letters-only rule; the half-second wait then
        // gives any request time to land before checking that login is still offered.
        auth("btnRegister", "13911112222", "abc12345", "xiao ming1")
        assertEquals("用户名只能由中文或英文组成", dialogMessage())
        Phone.waitReal(500)
        assertTrue(shown(a.binding.btnLogin))
    }

    @Test
    fun loginWelcomesAndFetchesTheBoats() {
        login()
        assertEquals("欢迎回来: Tester  138****0000", a.binding.tvAuthStatus.text.toString())
        assertEquals("云帆一号", a.binding.spinnerBoats.getItemAtPosition(0).toString())
    }

    @Test
    fun serverRejectionShowsItsMessage() {
        start()
        auth("btnLogin", "13800000000", "wrongpass")
        waitUntil { dialogMessage() != null }
        assertEquals("密码错误", dialogMessage())
        assertTrue(shown(a.binding.btnLogin))
    }

    @Test
    fun unreachableServiceShowsTheNetworkDialog() {
        service.stop()
        start()
        auth("btnLogin", "13800000000", "secret123")
        waitUntil { dialogMessage() != null }
        assertEquals("网络请求失败!", dialogMessage())
    }

    @Test
    fun refreshFillsTheSpinnerAndSelectsTheSavedBoat() {
        login()
        // Clearing the adapter lets the wait see the refresh's new one, and the boat id set here
        // has to become the selection.
        a.binding.spinnerBoats.adapter = null
        a.boatId = "b1002"
        tap("btnRefreshBoats")
        waitUntil { a.binding.spinnerBoats.adapter != null }
        assertEquals("云帆二号", a.binding.spinnerBoats.selectedItem.toString())
        assertTrue(a.cachedTelemetryConfig.contains("SAIL-1002B"))
    }

    @Test
    fun savingParamsNeedsLoginThenStoresThemAndShowsConnect() {
        start()
        tap("btnSaveParams")
        assertTrue(toasted("请先登录"))
        auth("btnLogin", "13800000000", "secret123")
        waitUntil { a.binding.spinnerBoats.count == 2 }
        // Dismisses the dialog left open after login, before boat index 1 is picked.
        Phone.dialogButton("positive")
        Phone.pick(a, "spinnerBoats", 1)
        tap("btnSaveParams")
        waitUntil { dialogMessage() == "推进器固件保存成功,请连接云帆推进器!" }
        assertTrue(shown(a.binding.btnConnect))
        assertEquals("固件匹配: 云帆二号", a.binding.tvSelectedBoatName.text.toString())
        assertTrue(a.savedWifiList.contains("SAIL-1002B" to "87654321"))
        assertTrue(a.boatParamsJson.contains("MOT_THR_MIN"))
    }

    @Test
    fun connectJoinsTheSavedWifiAndShowsTheConnectedCards() {
        connect()
        assertEquals("推进器已连接", a.binding.tvConnectStatus.text.toString())
        assertEquals(listOf("SAIL-1001" to true), Phone.requests)
        assertTrue(shown(a.binding.cardLoiter) && shown(a.binding.cardExpert) && shown(a.binding.btnUpgradeFireware))
        assertFalse(shown(a.binding.btnConnect))
    }
}
