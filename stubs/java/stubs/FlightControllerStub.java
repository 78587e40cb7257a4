/*
 * Stands in for the thruster's ArduPilot Rover flight controller, speaking MAVLink over UDP with
 * the dronefleet mavlink library. It sends from its own ephemeral UDP socket to 127.0.0.1:14550
 * (the app's listener; another port can be given) and answers whatever comes back to that socket:
 * heartbeat and GPS once a second, parameters from its own table, command acks, a simulated
 * compass calibration, and a count of the RC overrides it receives. Use it in-process with
 * start()/stop(), or run main, which logs what it gets until killed.
 */
package stubs;

import io.dronefleet.mavlink.MavlinkConnection;
import io.dronefleet.mavlink.MavlinkMessage;
import io.dronefleet.mavlink.ardupilotmega.ArdupilotmegaDialect;
import io.dronefleet.mavlink.ardupilotmega.MagCalProgress;
import io.dronefleet.mavlink.common.CommandAck;
import io.dronefleet.mavlink.common.CommandLong;
import io.dronefleet.mavlink.common.GpsFixType;
import io.dronefleet.mavlink.common.GpsRawInt;
import io.dronefleet.mavlink.common.MagCalReport;
import io.dronefleet.mavlink.common.MagCalStatus;
import io.dronefleet.mavlink.common.MavCmd;
import io.dronefleet.mavlink.common.MavParamType;
import io.dronefleet.mavlink.common.MavResult;
import io.dronefleet.mavlink.common.ParamRequestRead;
import io.dronefleet.mavlink.common.ParamSet;
import io.dronefleet.mavlink.common.ParamValue;
import io.dronefleet.mavlink.common.RcChannelsOverride;
import io.dronefleet.mavlink.minimal.Heartbeat;
import io.dronefleet.mavlink.minimal.MavAutopilot;
import io.dronefleet.mavlink.minimal.MavModeFlag;
import io.dronefleet.mavlink.minimal.MavState;
import io.dronefleet.mavlink.minimal.MavType;
import io.dronefleet.mavlink.util.EnumValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FlightControllerStub {

    /** Rover custom mode, sent in every heartbeat (0 Manual, 3 Steering, 5 Loiter). */
    public volatile int mode = 0;
    public volatile boolean armed = false;
    public volatile int satellites = 12;
    /** MAV_RESULT answered to DO_START_MAG_CAL; -1 sends no answer at all. */
    public volatile int magCalResult = 0;
    public final Map<String, Float> params = Collections.synchronizedMap(new LinkedHashMap<>());

    private final int port;
    private final AtomicInteger overrideCount = new AtomicInteger();
    private volatile int lastCh1;
    private volatile int lastCh3;
    private DatagramSocket socket;
    private MavlinkConnection conn;
    private ScheduledExecutorService timer;

    public FlightControllerStub() {
        this(14550);
    }

    public FlightControllerStub(int port) {
        this.port = port;
        params.put("MOT_THR_MIN", 15f);
        params.put("MOT_SLEWRATE", 80f);
        params.put("LOIT_SPEED_GAIN", 0.35f);
        params.put("WP_SPEED", 2.0f);
        params.put("CRUISE_SPEED", 3.0f);
    }

    public int getOverrideCount() {
        return overrideCount.get();
    }

    public int getLastCh1() {
        return lastCh1;
    }

    public int getLastCh3() {
        return lastCh3;
    }

    public synchronized void start() throws IOException {
        if (socket != null) return;
        DatagramSocket s = new DatagramSocket();
        InetSocketAddress app = new InetSocketAddress("127.0.0.1", port);
        MavlinkConnection c = MavlinkConnection.builder(new UdpIn(s), new UdpOut(s, app))
                .defaultDialect(new ArdupilotmegaDialect()).build();
        socket = s;
        conn = c;
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(this::sendStatus, 0, 1, TimeUnit.SECONDS);
        Thread rx = new Thread(() -> receive(s, c), "stub-rx");
        rx.setDaemon(true);
        rx.start();
        log("started, sending to " + app);
    }

    /** Stops heartbeats too, so the app sees the link lost. */
    public synchronized void stop() {
        if (socket == null) return;
        timer.shutdownNow();
        socket.close();
        socket = null;
        conn = null;
        log("stopped");
    }

    private void sendStatus() {
        EnumValue<MavModeFlag> baseMode = armed
                ? EnumValue.create(MavModeFlag.MAV_MODE_FLAG_CUSTOM_MODE_ENABLED, MavModeFlag.MAV_MODE_FLAG_SAFETY_ARMED)
                : EnumValue.create(MavModeFlag.MAV_MODE_FLAG_CUSTOM_MODE_ENABLED);
        send(Heartbeat.builder().type(MavType.MAV_TYPE_GROUND_ROVER)
                .autopilot(MavAutopilot.MAV_AUTOPILOT_ARDUPILOTMEGA).baseMode(baseMode)
                .customMode(mode).systemStatus(MavState.MAV_STATE_ACTIVE).mavlinkVersion(3).build());
        send(GpsRawInt.builder().timeUsec(BigInteger.valueOf(System.currentTimeMillis() * 1000))
                .fixType(GpsFixType.GPS_FIX_TYPE_3D_FIX).satellitesVisible(satellites).build());
    }

    private void receive(DatagramSocket s, MavlinkConnection c) {
        while (!s.isClosed()) {
            try {
                handle(c.next());
            } catch (Exception e) {
                if (!s.isClosed()) log("receive error: " + e);
            }
        }
    }

    private void handle(MavlinkMessage<?> msg) {
        Object p = msg.getPayload();
        if (p instanceof ParamRequestRead) {
            String name = ((ParamRequestRead) p).paramId();
            log("param read " + name);
            if (params.containsKey(name)) sendParam(name);
        } else if (p instanceof ParamSet) {
            ParamSet set = (ParamSet) p;
            log("param set " + set.paramId() + " = " + set.paramValue());
            // Any name is stored, including ones not in the table, unlike ArduPilot, which ignores
            // a PARAM_SET for a parameter it does not have.
            params.put(set.paramId(), set.paramValue());
            sendParam(set.paramId());
        } else if (p instanceof CommandLong) {
            command((CommandLong) p);
        } else if (p instanceof RcChannelsOverride) {
            RcChannelsOverride rc = (RcChannelsOverride) p;
            lastCh1 = rc.chan1Raw();
            lastCh3 = rc.chan3Raw();
            // Logs the first override and every 20th after it (about once a second at 20 Hz).
            if (overrideCount.incrementAndGet() % 20 == 1) {
                log("rc override ch1=" + rc.chan1Raw() + " ch3=" + rc.chan3Raw() + " (#" + overrideCount.get() + ")");
            }
        }
    }

    private void sendParam(String name) {
        Float value = params.get(name);
        send(ParamValue.builder().paramId(name).paramValue(value)
                .paramType(MavParamType.MAV_PARAM_TYPE_REAL32).paramCount(params.size())
                .paramIndex(new ArrayList<>(params.keySet()).indexOf(name)).build());
    }

    private void command(CommandLong cmd) {
        MavCmd id = cmd.command().entry();
        log("command " + (id != null ? id : cmd.command().value()) + " p1=" + cmd.param1() + " p2=" + cmd.param2());
        int result = 0;
        if (id == MavCmd.MAV_CMD_COMPONENT_ARM_DISARM) {
            // Arming always succeeds here, whereas ArduPilot runs pre-arm checks and can answer
            // with a failure instead.
            armed = cmd.param1() == 1f;
        } else if (id == MavCmd.MAV_CMD_DO_SET_MODE) {
            // Any param2 becomes the mode without a check, whereas ArduPilot refuses a mode number
            // that Rover does not have.
            mode = (int) cmd.param2();
        } else if (id == MavCmd.MAV_CMD_PREFLIGHT_REBOOT_SHUTDOWN) {
            // The reboot is only logged and heartbeats go on, whereas a real reboot drops the link
            // while the controller restarts.
            log("reboot");
        } else if (id == MavCmd.MAV_CMD_DO_START_MAG_CAL) {
            result = magCalResult;
            if (result < 0) return;
        } else {
            result = 3;
        }
        send(CommandAck.builder().command(cmd.command())
                .result(EnumValue.create(MavResult.class, result)).build());
        if (id == MavCmd.MAV_CMD_DO_START_MAG_CAL && result == 0) {
            // Progress here runs on a timer, while a real calibration advances only as the compass
            // is rotated and can fail.
            new Thread(this::runMagCal, "stub-magcal").start();
        }
    }

    /** Progress 0..100 in steps of 10 every 200 ms, then a SUCCESS report. */
    private void runMagCal() {
        try {
            for (int pct = 0; pct <= 100; pct += 10) {
                send(MagCalProgress.builder().compassId(0).calMask(1).attempt(1).completionPct(pct)
                        .calStatus(pct < 50 ? MagCalStatus.MAG_CAL_RUNNING_STEP_ONE : MagCalStatus.MAG_CAL_RUNNING_STEP_TWO)
                        .completionMask(new byte[10]).build());
                Thread.sleep(200);
            }
            send(MagCalReport.builder().compassId(0).calMask(1).autosaved(1)
                    .calStatus(MagCalStatus.MAG_CAL_SUCCESS).build());
            log("mag cal done");
        } catch (InterruptedException ignored) {
        }
    }

    private void send(Object payload) {
        MavlinkConnection c = conn;
        if (c == null) return;
        try {
            c.send2(1, 1, payload);
        } catch (IOException e) {
            log("send error: " + e);
        }
    }

    private static void log(String text) {
        System.out.println("[fc-stub] " + text);
    }

    /** Hands the parser one byte at a time, receiving the next datagram when the last is used up. */
    private static class UdpIn extends InputStream {
        private final DatagramSocket s;
        private final DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        private int pos;
        private int len;

        UdpIn(DatagramSocket s) {
            this.s = s;
        }

        @Override
        public int read() throws IOException {
            while (pos >= len) {
                p.setLength(p.getData().length);
                s.receive(p);
                pos = 0;
                len = p.getLength();
            }
            return p.getData()[pos++] & 0xff;
        }
    }

    /** Each packet arrives in one write and goes out as one datagram. */
    private static class UdpOut extends OutputStream {
        private final DatagramSocket s;
        private final InetSocketAddress to;

        UdpOut(DatagramSocket s, InetSocketAddress to) {
            this.s = s;
            this.to = to;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            s.send(new DatagramPacket(b, off, len, to));
        }
    }

    public static void main(String[] args) throws Exception {
        FlightControllerStub stub = new FlightControllerStub(args.length > 0 ? Integer.parseInt(args[0]) : 14550);
        stub.start();
        Thread.currentThread().join();
    }
}
