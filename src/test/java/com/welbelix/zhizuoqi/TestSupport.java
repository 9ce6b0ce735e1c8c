/*
 * Helpers shared by the tests. startServer passes the port from the http.proxyPort property and
 * the data folder from the stub.data property to StubServer. waitFor polls a condition while
 * running the main looper's tasks, and fails after a time limit.
 */
package com.welbelix.zhizuoqi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stand-in server once and waits for background work while the main looper runs. */
public final class TestSupport {
    public static void startServer() throws Exception {
        StubServer.start(Integer.getInteger("http.proxyPort"), System.getProperty("stub.data"));
    }

    /**
     * Checks the condition every 20 ms and fails after 30 s. idle() runs the tasks queued on the
     * main looper, such as the results that background work posts back, so conditions that depend
     * on those tasks can become true.
     */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
