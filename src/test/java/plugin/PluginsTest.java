/*
 * Runs both Solar2D plug-ins inside a Robolectric host. Each test starts from a fresh
 * CoronaActivity whose runtime has run an empty main.lua, then requires a plug-in and calls its
 * Lua functions through Solar2dExample.call. It checks return values, Android log lines and the
 * events that reach PRINT_EVENT. EVENTS is shared static state, and main-looper work shows up only
 * after runEvents.
 */
package plugin;

import static example.Solar2dExample.EVENTS;
import static example.Solar2dExample.PRINT_EVENT;
import static example.Solar2dExample.call;
import static example.Solar2dExample.runEvents;
import static example.Solar2dExample.startHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import standin.bugsnag.BugsnagReceiver;

/** Both plug-ins, required through the Solar2D runtime stand-in as an app's main.lua does. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * The key each test activates with.
     */
    private static final String KEY = "00000000-0000-0000-0000-000000000000";
    /** The SDK stays active across tests: each activate asks for logs, so its logger is never off. */
    private static final Object[] LOGS = {"logs", true};

    private ActivityController<CoronaActivity> host;
    private CoronaRuntime runtime;
    private LuaState L;

    /**
     * start must run so the runtime counts as running; otherwise exit, reached through
     * host.destroy, would skip onExiting for every registered runtime listener.
     */
    @Before
    public void startRuntime() {
        EVENTS.clear();
        host = startHost();
        runtime = host.get().getRuntime();
        L = runtime.getLuaState();
        runtime.start(state -> 0);
    }

    @After
    public void exitRuntime() {
        if (runtime.isRunning()) {
            host.destroy();
        }
    }

    /**
     * CoronaRuntime.require leaves the library table on top, so its index is the stack top, and
     * call restores the top afterwards, so the index stays valid.
     */
    private int require(String name) throws Exception {
        runtime.require(name);
        return L.getTop();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * It runs the main looper and sleeps 100 ms up to 300 times, about 30 s, and returns quietly
     * on timeout so the next assertion reports the miss.
     */
    private static void awaitEvent(String text) throws InterruptedException {
        for (int i = 0; i < 300 && !EVENTS.toString().contains(text); i++) {
            runEvents();
            Thread.sleep(100);
        }
    }

    @Test
    public void requireRegistersEachLibraryUnderItsNameAndExitReachesTheLoaders() throws Exception {
        int metrica = require("plugin.appMetrica");
        L.getGlobal("plugin.appMetrica");
        L.getField(-1, "activate");
        assertEquals("function", L.typeName(-1));
        L.pop(2);
        require("plugin.bugsnag");
        L.getField(-1, "leaveBreadcrumb");
        assertEquals("function", L.typeName(-1));
        call(L, metrica, "activate", KEY, LOGS);
        call(L, metrica, "requestDeviceId", PRINT_EVENT);

        // Destroying the host exits the runtime while the device id request is pending; the loop
        // then waits for the log about a missing Lua listener without running the main looper.
        host.destroy();
        for (int i = 0; i < 300 && !logged("слушателя в Lua нет"); i++) {
            Thread.sleep(100);
        }
        runEvents();
        assertTrue(logged("слушателя в Lua нет"));
        // Nothing may reach PRINT_EVENT after exit, even once queued main-looper work has run.
        assertEquals("[]", EVENTS.toString());
    }

    @Test
    public void activateChecksTheKeyAndKeepsTheFirstOptions() throws Exception {
        int metrica = require("plugin.appMetrica");
        assertEquals(Arrays.asList("false"), call(L, metrica, "activate", 42));
        assertEquals(Arrays.asList("false"), call(L, metrica, "activate", ""));
        assertEquals(Arrays.asList("true"), call(L, metrica, "activate", KEY,
                new Object[] {"logs", true, "sessionTimeout", 45, "userProfileID", 42}));
        // A second activate still returns true but only logs that the SDK is already active, and
        // the options from the first call stay in force.
        assertEquals(Arrays.asList("true"), call(L, metrica, "activate", KEY, new Object[] {"userProfileID", "other"}));
        assertTrue(logged("SDK уже активирован"));
        assertEquals(Arrays.asList("1.0.0", "7.6.0"), call(L, metrica, "getVersion"));
    }

    @Test
    public void activateFailsWithoutAnApplicationContext() throws Exception {
        // With the host destroyed, CoronaEnvironment has no activity and therefore no application
        // context.
        host.destroy();
        CoronaRuntime bare = new CoronaRuntime();
        bare.start(state -> 0);
        bare.require("plugin.appMetrica");
        // The bare runtime's stack was empty, so its library table sits at index 1.
        assertEquals(Arrays.asList("false"), call(bare.getLuaState(), 1, "activate", KEY));
        assertEquals(Arrays.asList("nil"), call(bare.getLuaState(), 1, "getDeviceId"));
        bare.exit();
    }

    @Test
    public void reportsReachTheSdkOnlyAfterActivate() throws Exception {
        int metrica = require("plugin.appMetrica");
        call(L, metrica, "reportEvent", "early");
        assertTrue(logged("событие потеряно"));
        call(L, metrica, "activate", KEY, LOGS);
        // Integer keys go in with rawSet, and in the logged value the 3 reads 3.0 because
        // pushValue pushes every Number as a double.
        call(L, metrica, "reportEvent", "level_end", new Object[] {1, "a", 2, "b", "level", 3, "won", true, "hero", "knight"});
        // Per the log asserted below, 1.99 becomes 1990000 micros and the quantity 2.7 shows as 2.
        call(L, metrica, "reportRevenue", 1.99, "USD", "gems", 2.7);
        call(L, metrica, "reportRevenue", 1.99, "XYZ");
        call(L, metrica, "reportAppOpen", "app://open");
        call(L, metrica, "setUserProfileID", 8);
        call(L, metrica, "sendEventsBuffer");
        for (int i = 0; i < 100 && !logged("Send event buffer"); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged("Event received: level_end. With value: {1=a, 2=b, level=3.0, won=true, hero=knight}"));
        assertTrue(logged("productID: gems of quantity: 2 with price (in micros): 1990000 USD"));
        assertTrue(logged("reportRevenue: java.lang.IllegalArgumentException"));
        assertTrue(logged("App opened via deeplink: app://open"));
        assertTrue(logged("Set user profile ID: 8"));
    }

    @Test
    public void requestDeviceIdAnswersTheListenerThroughTheDispatcher() throws Exception {
        int metrica = require("plugin.appMetrica");
        call(L, metrica, "activate", KEY, LOGS);
        call(L, metrica, "requestDeviceId", PRINT_EVENT);
        awaitEvent("name=appMetrica");
        String event = EVENTS.toString();
        assertTrue(event, event.contains("provider=appmetrica"));
        // The event may report success or a failure with a reason, since the SDK's startup can
        // fail in this environment.
        assertTrue(event, event.contains("isError=false") || event.contains("errorReason="));
        List<String> deviceId = call(L, metrica, "getDeviceId");
        assertEquals(1, deviceId.size());
    }

    /** Bugsnag starts once a process, so its jobs run in order in one test. */
    @Test
    public void bugsnagReportsTheTestErrorAndDispatchesEventsUntilExit() throws Exception {
        // The receiver collects the error reports the plug-in sends, and finally stops it even
        // when an assertion fails.
        BugsnagReceiver receiver = new BugsnagReceiver(8089);
        receiver.start();
        try {
            plugin.bugsnag.LuaLoader loader = (plugin.bugsnag.LuaLoader) runtime.require("plugin.bugsnag");
            int bugsnag = L.getTop();
            call(L, bugsnag, "init", PRINT_EVENT, new Object[] {"id", "7", "email", "ann@example.com", "name", "Ann"});
            call(L, bugsnag, "leaveBreadcrumb", "level 3 started");
            call(L, bugsnag, "crash");
            List<String> reports = receiver.errorReports(1, 20000);
            assertEquals(1, reports.size());
            // The report starts with the test error, carries the user id, email and name given to
            // init, and then lists the breadcrumbs.
            assertTrue(reports.get(0), reports.get(0).startsWith(
                    "java.lang.RuntimeException: Test error | user 7/ann@example.com/Ann | breadcrumbs"));
            assertTrue(reports.get(0), reports.get(0).contains("level 3 started"));

            loader.dispatchEvent("hello");
            runEvents();
            // A Java dispatch reaches the Lua listener only after the main looper runs, as a
            // pluginBugSnagEvent table.
            assertEquals("[{name=pluginBugSnagEvent, message=hello}]", EVENTS.toString());

            call(L, bugsnag, "init", PRINT_EVENT);
            assertTrue(logged("Not a table"));
            runtime.exit();
            loader.dispatchEvent("after exit");
            runEvents();
            // After exit a dispatch no longer reaches the listener, so only the earlier event
            // remains.
            assertEquals(1, EVENTS.size());
        } finally {
            receiver.stop();
        }
    }
}
