/*
 * Holds one StubServers pair in a static field, which the class initializer starts and wires into
 * the app's settings. start() only forces that initializer to have run. waitFor pumps the main
 * looper while it polls a condition, and freshLogin resets the LoginManager singleton through
 * reflection.
 */
package com.duowan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duowan.login.LoginManager;

import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import server.StubServers;

/**
 * The stub servers for the tests, started once per class loader on free ports, with the app's host
 * settings pointed at them before the URL classes are loaded. A test class calls start() from
 * its {@code @BeforeClass} method, which runs before Robolectric creates the first Application
 * (Robolectric keeps one class loader for all test classes of one configuration).
 */
public final class TestServers {
    public static final StubServers SERVERS;

    static {
        try {
            // Port 0 for each server lets the system pick free ports. A failure here becomes
            // ExceptionInInitializerError, and every later use of the class in the same loader
            // then fails with NoClassDefFoundError.
            SERVERS = new StubServers().start(0, 0);
            SERVERS.useInApp();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestServers() {
    }

    /** Loads this class, so the servers are up before the Application is made. */
    public static StubServers start() {
        return SERVERS;
    }

    /** Runs the main Looper (where Volley and the sign-in SDK deliver) until cond holds, 15 s at most. */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // The deadline is in wall time. Each round idles the main looper and then sleeps 20 ms, so
        // other threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks cond once more after the loop, so a condition met in the last round still passes.
        // The message carries the latest toast to explain a timeout.
        assertTrue("timed out: " + what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")", cond.getAsBoolean());
    }

    /**
     * Drops the login state a test before left in the process-wide LoginManager (Robolectric makes
     * a new Application and empty preferences per test, but keeps statics).
     */
    public static LoginManager freshLogin() throws Exception {
        // Sets the static field named instance to null. The manager returned is whatever
        // getInstance yields after that.
        Field instance = LoginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return LoginManager.getInstance();
    }
}
