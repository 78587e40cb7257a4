/*
 * Starts MainActivity under Robolectric with and without a stored login and checks which parts of
 * the screen it shows.
 */
package com.cyrorix.linktosailgcs

import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("my_wmts_prefs", Context.MODE_PRIVATE)

    @Test
    fun savedLoginShowsWelcomeBoatCardAndConnect() {
        // Written to the preferences file MainActivity reads before the activity is built, so
        // setup() finds a logged-in user and a matched boat.
        prefs().edit().putString("user_token", "t0k3n").putString("user_uid", "10001")
            .putString("user_name", "Tester").putString("user_mobile", "13800001234")
            .putString("saved_boat_params_json", "{\"MOT_THR_MIN\":\"20\"}")
            .putString("saved_wifi_params_json", "{\"SAIL-1001\":\"12345678\"}")
            .putString("saved_boat_name", "云帆一号").commit()
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding
        assertEquals("软件版本:1.32600915", b.tvWebsite.text.toString())
        // The mobile number keeps its first three and last four digits, so 13800001234 shows as
        // 138****1234.
        assertEquals("欢迎回来: Tester  138****1234", b.tvAuthStatus.text.toString())
        assertEquals("固件匹配: 云帆一号", b.tvSelectedBoatName.text.toString())
        assertEquals(View.VISIBLE, b.boatCard.visibility)
        assertEquals(View.VISIBLE, b.btnConnect.visibility)
        assertEquals(View.GONE, b.etPhone.visibility)
        assertEquals(View.GONE, b.btnLogin.visibility)
    }

    @Test
    fun nothingSavedShowsLoginForm() {
        // Relies on Robolectric giving each test fresh preferences, so the login saved by the
        // other test is absent here.
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding
        assertEquals(View.VISIBLE, b.etPhone.visibility)
        assertEquals(View.VISIBLE, b.btnLogin.visibility)
        assertEquals(View.VISIBLE, b.btnRegister.visibility)
        assertEquals(View.GONE, b.boatCard.visibility)
        assertEquals(View.GONE, b.cardRC.visibility)
    }
}
