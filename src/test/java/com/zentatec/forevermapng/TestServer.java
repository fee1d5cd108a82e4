package com.zentatec.forevermapng;

import java.io.IOException;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** The tests' one stubs/server on port 18089 (the surefire server setting), and a wait helper. */
public final class TestServer {

    public static final String USER = "tester", PASSWORD = "secret";

    private static StubServer server;

    /** The running server, started at the first call. */
    public static synchronized StubServer get() throws IOException {
        if (server == null) {
            server = StubServer.start(18089, USER, PASSWORD);
        }
        return server;
    }

    /** A new empty server in place of the running one. */
    public static synchronized StubServer fresh() throws IOException {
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
