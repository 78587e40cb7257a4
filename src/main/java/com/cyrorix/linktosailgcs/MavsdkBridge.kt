/*
 * The app's link to the thruster's flight controller (ArduPilot Rover), speaking MAVLink over UDP
 * with the dronefleet mavlink library. There is one link per process: every MavsdkBridge instance
 * shares the socket, threads and vehicle state kept in the companion object. A receiver thread
 * reads the datagrams, and replies go to the address of the last datagram received. All sends run
 * on one timer thread, which also sends the GCS heartbeat once a second and the RC override loop.
 * Calls that wait for a reply (parameters, commands) block the caller for at most a few seconds.
 */
package com.cyrorix.linktosailgcs

import app.ui.StatusUiTask
import app.ui.UiTextTask
import io.dronefleet.mavlink.MavlinkConnection
import io.dronefleet.mavlink.MavlinkMessage
import io.dronefleet.mavlink.ardupilotmega.ArdupilotmegaDialect
import io.dronefleet.mavlink.ardupilotmega.MagCalProgress
import io.dronefleet.mavlink.common.CommandAck
import io.dronefleet.mavlink.common.CommandLong
import io.dronefleet.mavlink.common.GpsRawInt
import io.dronefleet.mavlink.common.MagCalReport
import io.dronefleet.mavlink.common.MavCmd
import io.dronefleet.mavlink.common.MavParamType
import io.dronefleet.mavlink.common.ParamRequestRead
import io.dronefleet.mavlink.common.ParamSet
import io.dronefleet.mavlink.common.ParamValue
import io.dronefleet.mavlink.common.RcChannelsOverride
import io.dronefleet.mavlink.minimal.Heartbeat
import io.dronefleet.mavlink.minimal.MavAutopilot
import io.dronefleet.mavlink.minimal.MavModeFlag
import io.dronefleet.mavlink.minimal.MavType
import io.dronefleet.mavlink.util.EnumValue
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class MavsdkBridge {

    /**
     * url is "udpin://host:port". Returns true once the socket is bound (or already was).
     */
    fun initMavsdk(url: String): Boolean = synchronized(Companion) {
        if (socket != null) return true
        try {
            val uri = URI(url)
            val s = DatagramSocket(InetSocketAddress(uri.host, uri.port))
            val c = MavlinkConnection.builder(UdpIn(s), UdpOut(s))
                .defaultDialect(ArdupilotmegaDialect()).build()
            val t = Executors.newSingleThreadScheduledExecutor()
            socket = s
            conn = c
            timer = t
            receiver = Thread({ receive(s, c) }, "mavlink-rx").apply { isDaemon = true; start() }
            val hb = Heartbeat.builder().type(MavType.MAV_TYPE_GCS)
                .autopilot(MavAutopilot.MAV_AUTOPILOT_INVALID).mavlinkVersion(3).build()
            t.scheduleAtFixedRate({ send(hb) }, 0, 1, TimeUnit.SECONDS)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * True while a vehicle heartbeat arrived in the last 3 s.
     */
    fun isConnected(): Boolean = System.currentTimeMillis() - lastHeartbeat < 3000

    fun cleanup() {
        synchronized(Companion) {
            timer?.shutdownNow()
            socket?.close()
            receiver?.join(1000)
            timer = null
            socket = null
            receiver = null
            conn = null
            rcTask = null
            vehicle = null
            lastHeartbeat = 0
            flightMode = -1
            armed = null
            sats = -1
            modeSubscribed = false
            telemetrySubscribed = false
            params.clear()
            acks.clear()
        }
    }

    fun readParam(name: String): String? {
        if (!isConnected()) return null
        params.remove(name)
        send(ParamRequestRead.builder().targetSystem(sysId).targetComponent(compId)
            .paramId(name).paramIndex(-1).build())
        return await(2000) { params[name] }?.toString()
    }

    fun writeParam(name: String, value: String): Boolean {
        val v = value.toFloatOrNull() ?: return false
        if (!isConnected()) return false
        params.remove(name)
        send(ParamSet.builder().targetSystem(sysId).targetComponent(compId).paramId(name)
            .paramValue(v).paramType(MavParamType.MAV_PARAM_TYPE_REAL32).build())
        return await(2000) { params[name] } == v
    }

    /**
     * mode is the Rover mode number: 0 Manual, 3 Steering, 5 Loiter.
     */
    fun setArdupilotFlightMode(mode: Int): Boolean =
        command(MavCmd.MAV_CMD_DO_SET_MODE, 1f, mode.toFloat()) == 0

    fun setArmState(arm: Boolean): Boolean =
        command(MavCmd.MAV_CMD_COMPONENT_ARM_DISARM, if (arm) 1f else 0f) == 0

    /**
     * Reboots the autopilot, which re-initialises the gyros and the EKF.
     */
    fun resetGyroAndEKFWithAck(): Boolean =
        command(MavCmd.MAV_CMD_PREFLIGHT_REBOOT_SHUTDOWN, 1f) == 0

    fun subscribeFlightMode() {
        modeSubscribed = true
        if (flightMode >= 0) postMode(flightMode)
    }

    fun subscribeTelemetry() {
        telemetrySubscribed = true
        if (sats >= 0) postSats(sats)
        armed?.let { postArmed(it) }
    }

    /**
     * chan1 is steering and chan3 throttle; every other channel is released (0).
     */
    fun sendRcOverrideOnce(throttle: Int, steering: Int) {
        send(RcChannelsOverride.builder().targetSystem(sysId).targetComponent(compId)
            .chan1Raw(steering).chan3Raw(throttle).build())
    }

    fun startRcOverrideLoop(throttle: Int, steering: Int, hz: Int): Boolean {
        val t = timer ?: return false
        stopRcOverrideLoop()
        rcTask = t.scheduleAtFixedRate({ sendRcOverrideOnce(throttle, steering) },
            0, 1_000_000L / hz.coerceAtLeast(1), TimeUnit.MICROSECONDS)
        return true
    }

    fun stopRcOverrideLoop() {
        rcTask?.cancel(false)
        rcTask = null
    }

    /**
     * Returns the MAV_RESULT of the start command (0 accepted), or -1 when no answer came.
     */
    fun startCompassCalibration(): Int {
        calPct = -1
        calStatus = 0
        return command(MavCmd.MAV_CMD_DO_START_MAG_CAL, 0f, 0f, 1f, 3000)
    }

    /**
     * [percent, MAG_CAL_STATUS]; status 4 is success, 5 and up are failures.
     */
    fun getCompassProgress(): IntArray = intArrayOf(calPct.coerceAtLeast(0), calStatus)

    /**
     * Sends a COMMAND_LONG and waits for its COMMAND_ACK; returns the result or -1.
     */
    private fun command(cmd: MavCmd, p1: Float, p2: Float = 0f, p3: Float = 0f, timeoutMs: Long = 2000): Int {
        if (!isConnected()) return -1
        val id = EnumValue.of(cmd).value()
        acks.remove(id)
        send(CommandLong.builder().targetSystem(sysId).targetComponent(compId).command(cmd)
            .param1(p1).param2(p2).param3(p3).build())
        return await(timeoutMs) { acks[id] } ?: -1
    }

    companion object {
        private const val GCS_SYS_ID = 255
        private const val GCS_COMP_ID = 190

        private var socket: DatagramSocket? = null
        private var receiver: Thread? = null
        @Volatile private var conn: MavlinkConnection? = null
        @Volatile private var timer: ScheduledExecutorService? = null
        @Volatile private var rcTask: ScheduledFuture<*>? = null
        @Volatile private var vehicle: SocketAddress? = null
        @Volatile private var lastHeartbeat = 0L
        @Volatile private var sysId = 1
        @Volatile private var compId = 1
        @Volatile private var flightMode = -1
        @Volatile private var armed: Boolean? = null
        @Volatile private var sats = -1
        @Volatile private var modeSubscribed = false
        @Volatile private var telemetrySubscribed = false
        @Volatile private var calPct = -1
        @Volatile private var calStatus = 0
        private val params = ConcurrentHashMap<String, Float>()
        private val acks = ConcurrentHashMap<Int, Int>()

        private fun send(msg: Any) {
            try {
                conn?.send2(GCS_SYS_ID, GCS_COMP_ID, msg)
            } catch (_: Exception) {}
        }

        private fun <T> await(timeoutMs: Long, get: () -> T?): T? {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                get()?.let { return it }
                Thread.sleep(20)
            }
            return get()
        }

        private fun receive(s: DatagramSocket, c: MavlinkConnection) {
            while (!s.isClosed) {
                try {
                    handle(c.next())
                } catch (_: Exception) {}
            }
        }

        private fun handle(msg: MavlinkMessage<*>) {
            when (val p = msg.payload) {
                // Only the autopilot's heartbeat counts; other GCSs and peripherals say INVALID.
                is Heartbeat -> if (p.autopilot().entry() != MavAutopilot.MAV_AUTOPILOT_INVALID) {
                    sysId = msg.originSystemId
                    compId = msg.originComponentId
                    lastHeartbeat = System.currentTimeMillis()
                    val m = p.customMode().toInt()
                    if (m != flightMode) {
                        flightMode = m
                        if (modeSubscribed) postMode(m)
                    }
                    val a = p.baseMode().flagsEnabled(MavModeFlag.MAV_MODE_FLAG_SAFETY_ARMED)
                    if (a != armed) {
                        armed = a
                        if (telemetrySubscribed) postArmed(a)
                    }
                }
                is GpsRawInt -> if (p.satellitesVisible() != sats) {
                    sats = p.satellitesVisible()
                    if (telemetrySubscribed) postSats(sats)
                }
                is ParamValue -> params[p.paramId()] = p.paramValue()
                is CommandAck -> acks[p.command().value()] = p.result().value()
                is MagCalProgress -> {
                    calPct = p.completionPct()
                    calStatus = p.calStatus().value()
                }
                // MAG_CAL_REPORT decodes to the common class, even with the ArduPilot dialect.
                is MagCalReport -> {
                    if (p.calStatus().value() == 4) calPct = 100
                    calStatus = p.calStatus().value()
                }
            }
        }

        private fun postMode(m: Int) {
            val name = when (m) {
                0 -> "Manual"
                1 -> "Acro"
                3 -> "Steering"
                4 -> "Hold"
                5 -> "Loiter"
                9 -> "Circle"
                10 -> "Mission"
                11 -> "RTL"
                15 -> "Guided"
                else -> "Mode $m"
            }
            MainActivity.instance?.let { a -> a.runOnUiThread(UiTextTask(a, name, 0)) }
        }

        private fun postSats(n: Int) {
            MainActivity.instance?.let { a -> a.runOnUiThread(UiTextTask(a, n.toString(), 1)) }
        }

        private fun postArmed(on: Boolean) {
            MainActivity.instance?.let { a -> a.runOnUiThread(StatusUiTask(a, on, 0)) }
        }
    }

    /**
     * Hands the parser one byte at a time, receiving the next datagram when the last is used up.
     */
    private class UdpIn(val s: DatagramSocket) : InputStream() {
        private val p = DatagramPacket(ByteArray(2048), 2048)
        private var pos = 0
        private var len = 0

        override fun read(): Int {
            while (pos >= len) {
                p.length = p.data.size
                s.receive(p)
                vehicle = p.socketAddress
                pos = 0
                len = p.length
            }
            return p.data[pos++].toInt() and 0xff
        }
    }

    /**
     * Each packet arrives in one write and goes out as one datagram on the timer thread, so no
     * socket I/O happens on the caller's (possibly main) thread.
     */
    private class UdpOut(val s: DatagramSocket) : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            val to = vehicle ?: return
            val data = b.copyOfRange(off, off + len)
            timer?.execute { try { s.send(DatagramPacket(data, data.size, to)) } catch (_: Exception) {} }
        }
    }
}
