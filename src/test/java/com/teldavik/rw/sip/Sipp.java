package com.teldavik.rw.sip;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs one SIPp scenario of stubs/sipp on 127.0.0.1, by its own Process. */
public final class Sipp implements AutoCloseable {
    /**
     * The SIP port sipp listens on; tests point profiles at it.
     */
    final int port;
    private final Process mProcess;
    private final Path mLog;

    /**
     * Binds port 0 to get a port from the system, then releases it when the socket closes.
     */
    static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** For one call (-m 1) on a free port. */
    Sipp(String scenario, String... args) throws Exception {
        // Puts -m 1 and -timeout 20s before the caller's arguments.
        this(freeUdpPort(), scenario, concat(new String[] {"-m", "1", "-timeout", "20s"}, args));
    }

    /** On the given SIP port, with the scenario's own call count and timeout in args. */
    public Sipp(int port, String scenario, String... args) throws Exception {
        this.port = port;
        Path dir = Paths.get("target", "sipp").toAbsolutePath();
        Files.createDirectories(dir);
        // Named for scenario and port, such as answer_uas.xml.5080.out, so runs on different ports
        // keep separate logs.
        mLog = dir.resolve(scenario + "." + port + ".out");
        // Listens on one UDP socket and puts the control socket on a second free port;
        // -timeout_error turns a timeout into a failing exit.
        List<String> cmd = new ArrayList<>(Arrays.asList("sipp", "-sf",
                Paths.get("stubs", "sipp", scenario).toAbsolutePath().toString(),
                "-i", "127.0.0.1", "-p", String.valueOf(port), "-bind_local", "-t", "u1",
                "-ci", "127.0.0.1", "-cp", String.valueOf(freeUdpPort()), "-nostdin",
                "-timeout_error", "-trace_err"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(mLog.toFile());
        // Set so the screen output that lands in the log is plain text.
        pb.environment().put("TERM", "dumb");
        mProcess = pb.start();
        // Polls every 20 ms for up to 5 s; binding the port ourselves still works while sipp has
        // not taken it, and the SocketException shows that sipp now holds it.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) { // ready when sipp holds the port
            // Checked first, so a sipp that fails at startup reports its exit code and log instead
            // of waiting out the deadline.
            if (!mProcess.isAlive()) {
                throw new IllegalStateException("sipp exited " + mProcess.exitValue() + ": " + output());
            }
            try (DatagramSocket probe = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("sipp did not bind " + port);
                }
            } catch (SocketException taken) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Waits for sipp to end its calls; its exit code, 0 when the scenario passed. */
    public int waitFor(long ms) throws Exception {
        // Integer.MIN_VALUE marks a timeout and lies outside the range of process exit codes.
        return mProcess.waitFor(ms, TimeUnit.MILLISECONDS) ? mProcess.exitValue() : Integer.MIN_VALUE;
    }

    public String output() throws IOException {
        return Files.readString(mLog);
    }

    @Override
    public void close() throws Exception {
        // Asks the process to stop first, and kills it by force if it is still alive after 3 s.
        if (mProcess.isAlive()) {
            mProcess.destroy();
            if (!mProcess.waitFor(3, TimeUnit.SECONDS)) {
                mProcess.destroyForcibly();
            }
        }
    }
}
