/*
 * Plays the host app: starts the Solar2D runtime stand-in in a CoronaActivity, then does main.lua's
 * part for each plug-in, requiring it and calling every function it registers, and prints what
 * each returns and each event that reaches a listener; then it exits the runtime.
 * Run: mvn test -Dtest=Solar2dExample
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.appmetrica.analytics.internal.AppMetricaService;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.bugsnag.BugsnagReceiver;

@RunWith(RobolectricTestRunner.class)
public class Solar2dExample {

    /** Each event that reached PRINT_EVENT, as Lua shows it. */
    public static final List<String> EVENTS = new ArrayList<String>();

    /** A Lua listener that prints and keeps each event table it receives. */
    public static final JavaFunction PRINT_EVENT = L -> {
        EVENTS.add(describe(L, 1));
        System.out.println("  event " + describe(L, 1));
        return 0;
    };

    /** Lua's view of the value at the index; a table is listed as {key=value, ...}. */
    public static String describe(LuaState L, int index) {
        if (!L.isTable(index)) {
            return L.isString(index) ? L.toString(index)
                    : L.type(index) == LuaType.BOOLEAN ? String.valueOf(L.toBoolean(index)) : L.typeName(index);
        }
        List<String> fields = new ArrayList<String>();
        L.pushNil();
        while (L.next(index)) {
            fields.add(L.toString(-2) + "=" + describe(L, L.getTop()));
            L.pop(1);
        }
        return "{" + String.join(", ", fields) + "}";
    }

    /** Calls library.name(args...), prints its results and returns them as Lua shows them. */
    public static List<String> call(LuaState L, int library, String name, Object... args) {
        int top = L.getTop();
        L.getField(library, name);
        for (Object arg : args) {
            if (arg instanceof JavaFunction) {
                L.pushJavaFunction((JavaFunction) arg);
            } else if (arg instanceof Object[]) {
                Object[] pairs = (Object[]) arg;
                L.newTable();
                for (int i = 0; i < pairs.length; i += 2) {
                    CoronaLua.pushValue(L, pairs[i + 1]);
                    if (pairs[i] instanceof Integer) {
                        L.rawSet(-2, (Integer) pairs[i]);
                    } else {
                        L.setField(-2, (String) pairs[i]);
                    }
                }
            } else {
                CoronaLua.pushValue(L, arg);
            }
        }
        L.call(args.length, -1);
        List<String> results = new ArrayList<String>();
        for (int i = top + 1; i <= L.getTop(); i++) {
            results.add(describe(L, i));
        }
        System.out.println(name + " -> " + results);
        L.pop(L.getTop() - top);
        return results;
    }

    /** Runs what the main looper has due, where the runtime's tasks and the ad loads answer. */
    public static void runEvents() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the CoronaActivity that hosts the runtime. AppMetrica's service runs in its own
     * process in an app; here the app binds to an instance of it in this one.
     */
    public static ActivityController<CoronaActivity> startHost() {
        Intent service = new Intent("io.appmetrica.analytics.IAppMetricaService")
                .setClassName("plugin.solar2d.host", AppMetricaService.class.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                service.getComponent(), Robolectric.setupService(AppMetricaService.class).onBind(service));
        return Robolectric.buildActivity(CoronaActivity.class).setup();
    }

    @Test
    public void main() throws Exception {
        ShadowLog.stream = System.out;
        BugsnagReceiver receiver = new BugsnagReceiver(8089);
        receiver.start();
        ActivityController<CoronaActivity> activity = startHost();
        CoronaRuntime runtime = activity.get().getRuntime();
        final plugin.bugsnag.LuaLoader[] bugsnag = new plugin.bugsnag.LuaLoader[1];

        runtime.start(L -> {
            try {
                System.out.println("-- plugin.appMetrica");
                runtime.require("plugin.appMetrica");
                int metrica = L.getTop();
                call(L, metrica, "getVersion");
                call(L, metrica, "reportEvent", "before_activate");
                call(L, metrica, "activate", "");
                call(L, metrica, "activate", "00000000-0000-0000-0000-000000000000", new Object[] {
                        "logs", true, "firstActivationAsUpdate", false, "crashReporting", false,
                        "sessionTimeout", 30, "userProfileID", "player-7"});
                call(L, metrica, "activate", "00000000-0000-0000-0000-000000000000");
                call(L, metrica, "reportEvent", "level_start");
                call(L, metrica, "reportEvent", "level_end", new Object[] {"level", 3, "won", true, "hero", "knight"});
                call(L, metrica, "reportRevenue", 1.99, "USD", "gems_100", 2);
                call(L, metrica, "reportRevenue", 1.99, "XYZ");
                call(L, metrica, "reportAppOpen", "myapp://open/level/3");
                call(L, metrica, "setUserProfileID", "player-8");
                call(L, metrica, "sendEventsBuffer");
                call(L, metrica, "requestDeviceId", PRINT_EVENT);
                call(L, metrica, "getDeviceId");

                System.out.println("-- plugin.bugsnag");
                bugsnag[0] = (plugin.bugsnag.LuaLoader) runtime.require("plugin.bugsnag");
                int bugsnagLib = L.getTop();
                call(L, bugsnagLib, "init", PRINT_EVENT, new Object[] {"id", "7", "email", "ann@example.com", "name", "Ann"});
                call(L, bugsnagLib, "leaveBreadcrumb", "level 3 started");
                call(L, bugsnagLib, "crash");
                call(L, bugsnagLib, "init", (Object) new Object[] {"id", "7", "email", "ann@example.com", "name", "Ann"});
                call(L, bugsnagLib, "init", PRINT_EVENT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return 0;
        });
        bugsnag[0].dispatchEvent("hello from Java");
        // The device id request waits for AppMetrica's startup, which fails here without its servers.
        for (int i = 0; i < 300 && !EVENTS.toString().contains("name=appMetrica"); i++) {
            runEvents();
            Thread.sleep(100);
        }
        for (String report : receiver.errorReports(1, 10000)) {
            System.out.println("received error report: " + report);
        }
        System.out.println("received session payloads: " + receiver.sessionPayloads().size());
        activity.destroy();
        receiver.stop();
    }
}
