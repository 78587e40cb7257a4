/*
 * Checks three MainActivity helpers on their own: SSID cleanup, rejection of bad encrypted
 * payloads, and the tap rate limit, which takes its Context from Robolectric.
 */
package com.cyrorix.linktosailgcs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64
import javax.crypto.AEADBadTagException

/** The rules the connect and account jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun cleanSsidStripsOneQuotePairAndZeroWidthCharacters() {
        assertEquals("Boat", MainActivity.cleanSsid(" \"Boat\" "))
        assertEquals("Boat", MainActivity.cleanSsid("“Boat”"))
        assertEquals("Boat", MainActivity.cleanSsid("Bo\u200Bat\u200D"))
        // A lone quote, or a pair with nothing between, comes back as is rather than emptied.
        assertEquals("\"", MainActivity.cleanSsid("\""))
        assertEquals("\"\"", MainActivity.cleanSsid("\"\""))
        assertNull(MainActivity.cleanSsid(null))
    }

    @Test
    fun decryptRejectsShortAndTamperedData() {
        // 27 bytes is one short of the salt-plus-IV header (16 + 12) that BoatServiceStub.encrypt
        // writes first, while the 60 bytes below were never encrypted, so only the GCM tag check
        // can reject them.
        val short = runCatching { MainActivity.decryptPassword(Base64.getEncoder().encodeToString(ByteArray(27))) }
        assertTrue(short.exceptionOrNull() is IllegalArgumentException)
        val forged = runCatching { MainActivity.decryptPassword(Base64.getEncoder().encodeToString(ByteArray(60))) }
        assertTrue(forged.exceptionOrNull() is AEADBadTagException)
    }

    @Test
    fun rateLimitForgetsTapsOlderThanTwoSecondsAndDoesNotRecordRefusals() {
        val ctx = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        // The 2500 ms tap leaves the two-second window and one tap remains, so the call passes and
        // records itself, giving 2 again. With two recent taps the next call is refused and adds
        // nothing.
        val taps = arrayListOf(now - 2500, now - 100)
        assertTrue(MainActivity.checkRateLimit(ctx, taps))
        assertEquals(2, taps.size)
        assertFalse(MainActivity.checkRateLimit(ctx, taps))
        assertEquals(2, taps.size)
    }
}
