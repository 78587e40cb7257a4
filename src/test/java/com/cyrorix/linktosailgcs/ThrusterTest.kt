/*
 * Runs each thruster job against a connected session and checks both the screen and what fc has
 * recorded: parameter writes, mode and arm commands, RC override values and rates, the tuning
 * panel, sensor reset, compass calibration, expert parameter access, links and exit. Outcomes that
 * come back over the link are awaited with waitUntil, while the direct effects of a tap are
 * asserted at once.
 */
package com.cyrorix.linktosailgcs

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Phone

/** The jobs run on a connected thruster (the flight-controller stand-in). */
class ThrusterTest : AppTestBase() {
    /**
     * Reads the text last handed to the TextToSpeech in a.tts, as Robolectric's shadow records it.
     */
    private fun spoken() = shadowOf(a.tts).lastSpokenText

    @Test
    fun firmwareUpgradeWritesEverySavedParameter() {
        connect()
        // The dialog must be up right after the tap and gone only once the saved parameters are
        // written.
        tap("btnUpgradeFireware")
        assertTrue(Phone.dialog() != null)
        waitUntil { Phone.dialog() == null }
        assertEquals(20f, fc.params["MOT_THR_MIN"])
        assertEquals(2.5f, fc.params["WP_SPEED"])
    }

    @Test
    fun liveStatusShowsModeSatellitesLockAndLossOfLink() {
        connect()
        waitUntil { a.binding.satelliteText.text.toString() == "卫星: 12" }
        assertEquals("模式: 手动模式", a.binding.modeText.text.toString())
        assertEquals("状态: 动力已上锁", a.binding.tvStatus.text.toString())
        waitUntil { a.binding.currentHoldText.text.toString() == "顶流: 自动识别" }
        // With fc silent, the app must detect the heartbeat timeout on its own, hide the RC card
        // and offer Connect again.
        fc.stop()
        waitUntil(15000) { a.binding.tvStatus.text.toString() == "状态:心跳超时，已断开" }
        assertFalse(shown(a.binding.cardRC))
        assertTrue(shown(a.binding.btnConnect))
    }

    @Test
    fun armThenDisarm() {
        connect()
        waitUntil { a.binding.tvStatus.text.toString() == "状态: 动力已上锁" }
        tap("rcRow3Arm")
        waitUntil { a.binding.tvStatus.text.toString() == "状态: 动力已解锁" }
        assertTrue(fc.armed)
        assertEquals("操作成功", spoken())
        // The same button toggles, so a second tap disarms.
        tap("rcRow3Arm")
        waitUntil { !fc.armed }
    }

    @Test
    fun modesSteeringManualWithTapLimitAndLoiter() {
        connect()
        tap("rcRow5Steering")
        // fc.mode is checked at once after the tap, while the label, which follows the link, is
        // awaited.
        assertEquals(3, fc.mode)
        waitUntil { a.binding.modeText.text.toString() == "模式: 航向保持" }
        tap("rcRow5Manual")
        tap("rcRow5Manual")
        assertEquals(0, fc.mode)
        // Forcing mode 4 makes a refused tap visible: had the third Manual tap gone through,
        // fc.mode would be 0 again.
        fc.mode = 4
        tap("rcRow5Manual")
        assertTrue(toasted("操作过快，请稍后再试"))
        assertEquals(4, fc.mode)
        tap("rcRow5Loit")
        waitUntil { toasted("切换到定点顶流模式成功") }
        assertEquals(5, fc.mode)
        assertEquals("切换到定点顶流模式成功", spoken())
        assertTrue(a.binding.rcRow5Loit.isEnabled)
    }

    @Test
    fun loiterRefusedIsSpokenAndTheButtonComesBack() {
        connect()
        // Once fc is stopped nothing answers, so the loiter request must fail with its long hint
        // and still re-enable the button.
        fc.stop()
        Phone.waitReal(3200)
        tap("rcRow5Loit")
        waitUntil { a.binding.rcRow5Loit.isEnabled }
        assertTrue(toasted("推进器切换顶流模式失败，请检查卫星定位信息，并在推进器启动三分钟后使用此功能"))
    }

    @Test
    fun cruiseSendsThrottleAt20HzAndStepsByFive() {
        connect()
        tap("rcRow1Ds")
        assertEquals(30, a.responseLevel)
        val before = fc.overrideCount
        // At 20 Hz one second gives about 20 overrides, and the range 10..30 allows for timing
        // jitter.
        Phone.waitReal(1000)
        assertTrue(fc.overrideCount - before in 10..30)
        // Cruise throttle is 1500 + 75 + the level's share of 425. At 30, (0.3f * 425).toInt() is
        // 127, giving 1702; at 35 it is 148, giving 1723.
        assertEquals(1500 + 75 + (0.3f * 425).toInt(), fc.lastCh3)
        tap("rcRow1Dsjia")
        assertEquals(35, a.responseLevel)
        waitUntil { fc.lastCh3 == 1500 + 75 + (0.35f * 425).toInt() }
        tap("rcRow1Dsjian")
        assertEquals(30, a.responseLevel)
        tap("rcRow1Ds")
        assertEquals(0, a.responseLevel)
        waitUntil { fc.lastCh3 == 1500 }
        // After cruise is turned off and neutral is sent, at most one more override may arrive.
        val stopped = fc.overrideCount
        Phone.waitReal(500)
        assertTrue(fc.overrideCount - stopped <= 1)
    }

    @Test
    fun cruiseLevelStaysWithinZeroToHundred() {
        connect()
        // Levels are clamped to 0..100: 150 becomes 100, a step up from 100 stays at 100, and 3
        // minus 5 gives 0, not -2.
        a.updateResponseLevel(150)
        assertEquals(100, a.responseLevel)
        tap("rcRow1Dsjia")
        assertEquals(100, a.responseLevel)
        a.updateResponseLevel(3)
        tap("rcRow1Dsjian")
        assertEquals(0, a.responseLevel)
    }

    @Test
    fun holdToDriveSendsWhileHeldThenNeutralOrCruise() {
        connect()
        // Each hold sends fixed values while pressed and neutral 1500 on release. rcRow2Qj sends
        // ch3 1900 with ch1 1500, rcRow3Zq sends ch3 1700 with ch1 1200, and rcRow4Xh sends ch3
        // 1100.
        Phone.press(a, "rcRow2Qj")
        waitUntil { fc.lastCh3 == 1900 && fc.lastCh1 == 1500 }
        Phone.release(a, "rcRow2Qj")
        waitUntil { fc.lastCh3 == 1500 }
        Phone.press(a, "rcRow3Zq")
        waitUntil { fc.lastCh3 == 1700 && fc.lastCh1 == 1200 }
        Phone.release(a, "rcRow3Zq")
        waitUntil { fc.lastCh1 == 1500 }
        Phone.press(a, "rcRow4Xh")
        waitUntil { fc.lastCh3 == 1100 }
        Phone.release(a, "rcRow4Xh")
        waitUntil { fc.lastCh3 == 1500 }
        // With cruise on, a release falls back to the cruise throttle of 1702 instead of 1500 and
        // keeps streaming, at least 5 overrides in 500 ms.
        tap("rcRow1Ds")
        Phone.press(a, "rcRow2Qj")
        Phone.waitReal(300)
        Phone.release(a, "rcRow2Qj")
        Phone.waitReal(300)
        val count = fc.overrideCount
        Phone.waitReal(500)
        assertEquals(1500 + 75 + (0.3f * 425).toInt(), fc.lastCh3)
        assertTrue(fc.overrideCount - count >= 5)
    }

    @Test
    fun tuningPanelReadsAndSavesEachValue() {
        connect()
        tap("layoutHeader")
        // The panel opens with MOT_THR_MIN 15, MOT_SLEWRATE 80 and LOIT_SPEED_GAIN 0.35. The gain
        // slider is scaled by 100, so 0.35 shows as 35 and progress 50 saves 0.5.
        waitUntil { a.binding.seekLoitResponse.progress == 35 }
        assertEquals(15, a.binding.seekRudderPower.progress)
        assertEquals("80", a.binding.tvThrottleResponseValue.text.toString())
        assertEquals("0.35", a.binding.tvLoitResponseValue.text.toString())
        Phone.slide(a, "seekRudderPower", 30)
        tap("btnSaveRudderPower")
        // A save collapses the panel, so the header is tapped again before each later save.
        waitUntil { a.binding.layoutExpandableContent.visibility == View.GONE }
        assertEquals(30f, fc.params["MOT_THR_MIN"])
        assertTrue(toasted("舵效动力保存成功: 30%"))
        tap("layoutHeader")
        Phone.slide(a, "seekThrottleResponse", 60)
        tap("btnSaveThrottleResponse")
        waitUntil { fc.params["MOT_SLEWRATE"] == 60f }
        tap("layoutHeader")
        Phone.slide(a, "seekLoitResponse", 50)
        tap("btnSaveLoitResponse")
        waitUntil { toasted("顶流响应灵敏度保存成功: 0.500") }
        assertEquals(0.5f, fc.params["LOIT_SPEED_GAIN"])
    }

    @Test
    fun notConnectedPanelAndSavesSaySo() {
        // No connect() here, so the panel read, the save and the reset each refuse with their own
        // toast.
        saveLogin()
        start()
        tap("layoutHeader")
        waitUntil { toasted("推进器未连接，无法读取数据") }
        tap("btnSaveRudderPower")
        assertTrue(toasted("推进器未连接，无法保存"))
        tap("btnResetGyroAndEKFWithAck")
        assertTrue(toasted("推进器未连接，无法重置"))
    }

    @Test
    fun sensorResetIsAcknowledged() {
        connect()
        tap("btnResetGyroAndEKFWithAck")
        waitUntil { toasted("传感器重置成功！") }
    }

    @Test
    fun compassCalibrationShowsProgressThenSucceedsAndReboots() {
        connect()
        // Runs twice, since a finished calibration must leave the button enabled and the progress
        // bar hidden, ready for the next run.
        repeat(2) {
            tap("btnStartCompassCal")
            Phone.dialogButton("positive")
            waitUntil { shown(a.binding.progressBarMag) && a.binding.progressBarMag.progress in 1..99 }
            waitUntil { shown(a.binding.btnStartCompassCal) }
            assertTrue(toasted("罗盘校准成功！已自动保存, 正在重启智能推进器系统..."))
            assertTrue(toasted("主控芯片重启指令已发送"))
            assertFalse(shown(a.binding.progressBarMag))
            assertTrue(a.binding.btnStartCompassCal.isEnabled)
        }
    }

    @Test
    fun compassCalibrationRejectionsAndTimeoutShowTheirMessages() {
        connect()
        // Code 2 must give the refusal text, and -1 makes fc send no answer, which must end in the
        // timeout text. Either way the start button comes back enabled.
        for ((code, msg) in listOf(2 to "2-拒绝执行: 请检查是否完全上锁，或罗盘是否正在校准中", -1 to "通信超时无响应")) {
            fc.magCalResult = code
            tap("btnStartCompassCal")
            Phone.dialogButton("positive")
            waitUntil { toasted(msg) }
            assertTrue(shown(a.binding.btnStartCompassCal) && a.binding.btnStartCompassCal.isEnabled)
        }
    }

    @Test
    fun expertModeNeedsThePasswordThenReadsAndWritesParameters() {
        connect()
        tap("cardExpert")
        Phone.dialogType("0000")
        Phone.dialogButton("positive")
        assertTrue(toasted("密码错误"))
        assertFalse(shown(a.binding.layoutTelemetry))
        tap("cardExpert")
        Phone.dialogType("250103")
        Phone.dialogButton("positive")
        assertTrue(shown(a.binding.layoutTelemetry))
        // The name is typed in lower case, yet the result line shows MOT_THR_MIN in upper case.
        Phone.type(a, "paramNameInput", "mot_thr_min")
        tap("btnRead")
        waitUntil { a.binding.paramResultText.text.toString() == "MOT_THR_MIN = 15.0" }
        Phone.type(a, "paramNameInput", "")
        tap("btnRead")
        waitUntil { a.binding.speedText.text.toString() == "速度: 2.0 m/s" }
        Phone.type(a, "paramNameInput", "wp_speed")
        // A non-numeric value is refused in the result line; 3.5 then goes through and reaches
        // fc.params.
        Phone.type(a, "paramValueInput", "abc")
        tap("btnWrite")
        assertEquals("不符规则的输入！", a.binding.paramResultText.text.toString())
        Phone.type(a, "paramValueInput", "3.5")
        tap("btnWrite")
        waitUntil { a.binding.paramResultText.text.toString() == "写入 WP_SPEED=3.5 成功" }
        assertEquals(3.5f, fc.params["WP_SPEED"])
    }

    @Test
    fun linksOpenTheBrowserAndExitEndsTheApp() {
        start()
        tap("tvUserAgreement")
        assertEquals("https://app.example/useragreement", shadowOf(a).nextStartedActivity.dataString)
        tap("tvAppLink")
        assertEquals("https://app.example/static/AppLatest.apk", shadowOf(a).nextStartedActivity.dataString)
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        val e = try { tap("btnExit"); null } catch (e: SecurityException) { e } finally { System.setSecurityManager(null) }
        assertEquals("exit 0", e?.message)
        assertTrue(a.isFinishing)
    }
}
