package com.zentatec.forevermapng;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** The tests' one stubs/server on the port of the server setting (surefire: 18089), and a wait helper. */
public final class TestServer {

    public static final String USER = "tester", PASSWORD = "se&cret=1";

    private static StubServer server;

    /**
     * The running server, started at the first call. While another test JVM on this machine holds
     * the port, it waits for it (up to 2 minutes).
     */
    public static synchronized StubServer get() throws IOException, InterruptedException {
        int port = URI.create(System.getProperty("forevermap.server", "http://127.0.0.1:18089")).getPort();
        for (int tries = 0; server == null; tries++) {
            try {
                server = StubServer.start(port, USER, PASSWORD);
            } catch (BindException busy) {
                if (tries == 600) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
        return server;
    }

    /** A new empty server in place of the running one. */
    public static synchronized StubServer fresh() throws IOException, InterruptedException {
        if (server != null) {
            server.stop();
            server = null;
        }
        return get();
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on real threads); false after 10 s. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private TestServer() {
    }
}
