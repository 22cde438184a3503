/*
 * Bridges a Corona Lua app to the AppMetrica analytics SDK. Lua calls the functions that invoke
 * registers, and each one checks its arguments and usually the activated flag before it forwards
 * to the static AppMetrica API and logs the outcome. Activate must succeed first, or most report
 * calls only log and do nothing. Only requestDeviceId answers asynchronously: it stores a Lua
 * listener reference, and the SDK callback builds an event map that dispatchLuaEvent sends back
 * onto the Corona runtime thread. onExiting releases that reference and the dispatcher.
 */
package plugin.appMetrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;
import io.appmetrica.analytics.Revenue;
import io.appmetrica.analytics.StartupParamsCallback;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    private static final String PLUGIN_VERSION = "1.0.0";

    private static final String PLUGIN_NAME = "plugin.appMetrica";
    private static final String PROVIDER_NAME = "appmetrica";
    private static final String CORONA_TAG = "Corona";
    private static final String ERROR_MSG = "ERROR: ";
    private static final String EVENT_NAME = "appMetrica";

    /**
     * Registry reference to the Lua listener given to requestDeviceId. It stays REFNIL until that
     * call, and dispatchLuaEvent drops events while it is REFNIL.
     */
    private int coronaListener = CoronaLua.REFNIL;
    /**
     * Used to run Lua work on the runtime thread from SDK callbacks. It is created by onLoaded or
     * lazily by requestDeviceId, whichever runs first, and set back to null on exit.
     */
    private CoronaRuntimeTaskDispatcher coronaRuntimeTaskDispatcher;
    /**
     * Set only after AppMetrica.activate returns without throwing. Report functions check it so
     * that calls made before activation are logged and dropped.
     */
    private boolean activated = false;

    /**
     * Registering in the constructor means onLoaded and onExiting reach this instance, so the
     * dispatcher and listener reference follow the runtime's lifecycle.
     */
    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when Lua runs require; argument 1 is the module name under which all nine functions
     * are registered.
     */
    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] fns = new NamedJavaFunction[] {
            new Activate(),
            new ReportEvent(),
            new ReportRevenue(),
            new ReportAppOpen(),
            new SetUserProfileID(),
            new RequestDeviceId(),
            new GetDeviceId(),
            new SendEventsBuffer(),
            new GetVersion(),
        };

        String libName = L.toString(1);
        L.register(libName, fns);

        // One result: the module table that register leaves on the stack becomes the value require
        // returns.
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // Keeps a dispatcher that requestDeviceId may already have built from the LuaState.
        if (coronaRuntimeTaskDispatcher == null) {
            coronaRuntimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        }
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Frees the registry slot while the Lua state still exists. Resetting to REFNIL afterwards
        // stops later SDK callbacks from dispatching to a freed reference.
        CoronaLua.deleteRef(runtime.getLuaState(), coronaListener);
        coronaListener = CoronaLua.REFNIL;
        coronaRuntimeTaskDispatcher = null;
    }

    private void logMsg(String msgType, String msg) {
        String message = PLUGIN_NAME + ": " + msgType + msg;
        Log.i(CORONA_TAG, message);
    }

    /**
     * May run on an SDK callback thread, so Lua is only touched inside the task that the
     * dispatcher runs on the runtime thread.
     */
    private void dispatchLuaEvent(final Map<String, Object> event) {
        // Reads the field once into a local, so the null check and the send use the same
        // dispatcher even if onExiting clears the field in between.
        final CoronaRuntimeTaskDispatcher dispatcher = this.coronaRuntimeTaskDispatcher;
        if (dispatcher != null && coronaListener != CoronaLua.REFNIL) {
            dispatcher.send(new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    try {
                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent(L, EVENT_NAME);

                        // Each map value becomes a field of the event table, which sits at -2 once
                        // the value is pushed. Strings, Doubles and Booleans map to Lua strings,
                        // numbers and booleans.
                        for (String key : event.keySet()) {
                            CoronaLua.pushValue(L, event.get(key));
                            L.setField(-2, key);
                        }

                        // default only; an explicit isError from the event is kept
                        if (!event.containsKey("isError")) {
                            L.pushBoolean(false);
                            L.setField(-2, "isError");
                        }
                        // Set after the map's fields, so provider is always "appmetrica" even if
                        // the map has a provider key.
                        L.pushString(PROVIDER_NAME);
                        L.setField(-2, "provider");

                        CoronaLua.dispatchEvent(L, coronaListener, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            logMsg(ERROR_MSG, "событие получено, но слушателя в Lua нет");
        }
    }

    /**
     * Returns null when Corona has no application context yet. Callers treat that as failure and
     * return false or nil, or skip the call.
     */
    private Context appContext() {
        Context context = CoronaEnvironment.getApplicationContext();
        if (context == null) {
            logMsg(ERROR_MSG, "нет контекста приложения");
        }
        return context;
    }

    /**
     * Flattens a Lua table into event parameters. tableIndex must be an absolute (positive) index,
     * because pushNil and next shift relative indices; the only caller passes 2.
     */
    private Map<String, Object> tableToMap(LuaState L, int tableIndex) {
        Map<String, Object> map = new HashMap<String, Object>();
        L.pushNil();
        while (L.next(tableIndex)) {
            String key = null;
            // Only string and number keys are used; number keys become their string form, for
            // example 1 becomes "1". Pairs with any other key type are skipped without a log.
            // toString works on a copy, as it would turn a number key into a string in place.
            if (L.type(-2) == LuaType.STRING || L.type(-2) == LuaType.NUMBER) {
                L.pushValue(-2);
                key = L.toString(-1);
                L.pop(1);
            }
            if (key != null) {
                switch (L.type(-1)) {
                    case STRING:
                        map.put(key, L.toString(-1));
                        break;
                    case NUMBER:
                        // Numbers are stored as Double, so an integer value such as 5 reaches the
                        // SDK as 5.0.
                        map.put(key, L.toNumber(-1));
                        break;
                    case BOOLEAN:
                        map.put(key, L.toBoolean(-1));
                        break;
                    default:
                        logMsg("", "параметр '" + key + "' типа " + L.typeName(-1) + " пропущен");
                        break;
                }
            }
            // Pops only the value and leaves the key on the stack, which next needs in order to
            // find the following pair.
            L.pop(1);
        }
        return map;
    }

    private class Activate implements NamedJavaFunction {

        @Override
        public String getName() {
            return "activate";
        }

        /**
         * Returns one boolean to Lua: true if the SDK is active after the call, including when it
         * was already active. Options in the table at argument 2 that have the wrong type fall
         * back to the defaults below.
         */
        @Override
        public int invoke(LuaState L) {
            if (L.type(1) != LuaType.STRING) {
                logMsg(ERROR_MSG, "activate(apiKey) — ожидается строка, получено: " + L.typeName(1));
                L.pushBoolean(false);
                return 1;
            }

            String apiKey = L.toString(1);
            if (apiKey.length() == 0) {
                logMsg(ERROR_MSG, "activate(apiKey) — ключ пустой, активации не будет");
                L.pushBoolean(false);
                return 1;
            }

            // A repeat call returns true early, so options passed the second time, including a new
            // userProfileID, are ignored.
            if (activated) {
                logMsg("", "activate() повторно — SDK уже активирован, пропускаем");
                L.pushBoolean(true);
                return 1;
            }

            Context context = appContext();
            if (context == null) {
                L.pushBoolean(false);
                return 1;
            }

            boolean logs = false;
            boolean firstActivationAsUpdate = false;
            boolean crashReporting = false;
            // -1 means not set. Only a positive value is passed to the builder, so 0 or a negative
            // value leaves the SDK's own session timeout.
            int sessionTimeout = -1;
            String userProfileID = null;

            if (L.type(2) == LuaType.TABLE) {
                L.getField(2, "logs");
                if (L.type(-1) == LuaType.BOOLEAN) {
                    logs = L.toBoolean(-1);
                }
                L.pop(1);

                L.getField(2, "firstActivationAsUpdate");
                if (L.type(-1) == LuaType.BOOLEAN) {
                    firstActivationAsUpdate = L.toBoolean(-1);
                }
                L.pop(1);

                L.getField(2, "crashReporting");
                if (L.type(-1) == LuaType.BOOLEAN) {
                    crashReporting = L.toBoolean(-1);
                }
                L.pop(1);

                L.getField(2, "sessionTimeout");
                if (L.type(-1) == LuaType.NUMBER) {
                    // The cast truncates toward zero, for example 30.9 becomes 30 and 0.5 becomes
                    // 0, and 0 is then not applied.
                    sessionTimeout = (int) L.toNumber(-1);
                }
                L.pop(1);

                L.getField(2, "userProfileID");
                // A numeric ID is accepted and converted to text, for example 42 becomes "42".
                if (L.type(-1) == LuaType.STRING || L.type(-1) == LuaType.NUMBER) {
                    userProfileID = L.toString(-1);
                }
                L.pop(1);
            }

            try {
                AppMetricaConfig.Builder configBuilder =
                        AppMetricaConfig.newConfigBuilder(apiKey)
                                .withCrashReporting(crashReporting)
                                .withNativeCrashReporting(crashReporting)
                                .withLocationTracking(false)
                                .withAdvIdentifiersTracking(true)
                                .handleFirstActivationAsUpdate(firstActivationAsUpdate);

                if (logs) {
                    configBuilder.withLogs();
                }
                if (sessionTimeout > 0) {
                    configBuilder.withSessionTimeout(sessionTimeout);
                }

                AppMetrica.activate(context, configBuilder.build());

                // чтобы сессии считались сами
                if (context instanceof Application) {
                    AppMetrica.enableActivityAutoTracking((Application) context);
                } else {
                    logMsg(ERROR_MSG, "контекст не Application, автотрекинг сессий не включён");
                }

                // Applied after activation; an empty string is treated as not given.
                if (userProfileID != null && userProfileID.length() > 0) {
                    AppMetrica.setUserProfileID(userProfileID);
                }

                activated = true;
                logMsg("", PLUGIN_VERSION + " активирован (SDK: " + AppMetrica.getLibraryVersion()
                        + ", как обновление: " + firstActivationAsUpdate + ")");
                L.pushBoolean(true);
            } catch (Throwable error) {
                logMsg(ERROR_MSG, "активация не удалась: " + error);
                L.pushBoolean(false);
            }

            return 1;
        }
    }

    private class ReportEvent implements NamedJavaFunction {

        @Override
        public String getName() {
            return "reportEvent";
        }

        /**
         * Returns nothing to Lua. Argument 2, if it is a table, is converted by tableToMap;
         * otherwise the event is sent with no parameters.
         */
        @Override
        public int invoke(LuaState L) {
            if (L.type(1) != LuaType.STRING) {
                logMsg(ERROR_MSG, "reportEvent(name) — ожидается строка, получено: " + L.typeName(1));
                return 0;
            }
            if (!activated) {
                logMsg(ERROR_MSG, "reportEvent до activate() — событие потеряно");
                return 0;
            }

            String eventName = L.toString(1);
            try {
                if (L.type(2) == LuaType.TABLE) {
                    AppMetrica.reportEvent(eventName, tableToMap(L, 2));
                } else {
                    AppMetrica.reportEvent(eventName);
                }
                logMsg("", "событие " + eventName);
            } catch (Throwable error) {
                logMsg(ERROR_MSG, "reportEvent(" + eventName + "): " + error);
            }

            return 0;
        }
    }

    private class ReportRevenue implements NamedJavaFunction {

        @Override
        public String getName() {
            return "reportRevenue";
        }

        /**
         * Expects price (number) and an ISO 4217 currency code (string), with optional product ID
         * (string) and quantity (number) in arguments 3 and 4.
         */
        @Override
        public int invoke(LuaState L) {
            if (L.type(1) != LuaType.NUMBER || L.type(2) != LuaType.STRING) {
                logMsg(ERROR_MSG, "reportRevenue(price, currency) — ожидаются число и строка");
                return 0;
            }
            if (!activated) {
                logMsg(ERROR_MSG, "reportRevenue до activate() — покупка потеряна");
                return 0;
            }

            double price = L.toNumber(1);
            String currencyCode = L.toString(2);
            // The SDK takes the amount in micro units: 1.99 times 1000000 rounds to 1990000, and
            // rounding absorbs floating-point error such as 1989999.9999.
            long microUnits = Math.round(price * 1000000);

            try {
                // Currency.getInstance throws IllegalArgumentException for an unknown code such as
                // "XYZ"; the catch below only logs it, so nothing is reported.
                Revenue.Builder builder =
                        Revenue.newBuilder(microUnits, Currency.getInstance(currencyCode));
                if (L.type(3) == LuaType.STRING) {
                    builder.withProductID(L.toString(3));
                }
                if (L.type(4) == LuaType.NUMBER) {
                    // The quantity is truncated, for example 2.7 becomes 2.
                    builder.withQuantity((int) L.toNumber(4));
                }
                AppMetrica.reportRevenue(builder.build());
                logMsg("", "покупка " + price + " " + currencyCode);
            } catch (Throwable error) {
                logMsg(ERROR_MSG, "reportRevenue: " + error);
            }

            return 0;
        }
    }

    private class ReportAppOpen implements NamedJavaFunction {

        @Override
        public String getName() {
            return "reportAppOpen";
        }

        /**
         * Takes a deeplink string. A wrong argument type or an inactive SDK returns silently, with
         * no log.
         */
        @Override
        public int invoke(LuaState L) {
            if (L.type(1) != LuaType.STRING || !activated) {
                return 0;
            }
            try {
                AppMetrica.reportAppOpen(L.toString(1));
            } catch (Throwable error) {
                logMsg(ERROR_MSG, "reportAppOpen: " + error);
            }
            return 0;
        }
    }

    private class SetUserProfileID implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setUserProfileID";
        }

        /**
         * Has no activated check, so the ID goes straight to the SDK even before activate. A
         * number argument is sent as its string form.
         */
        @Override
        public int invoke(LuaState L) {
            if (L.type(1) != LuaType.STRING && L.type(1) != LuaType.NUMBER) {
                logMsg(ERROR_MSG, "setUserProfileID(id) — ожидается строка или число");
                return 0;
            }
            try {
                AppMetrica.setUserProfileID(L.toString(1));
            } catch (Throwable error) {
                logMsg(ERROR_MSG, "setUserProfileID: " + error);
            }
            return 0;
        }
    }

    private class RequestDeviceId implements NamedJavaFunction {

        @Override
        public String getName() {
            return "requestDeviceId";
        }

        /**
         * Argument 1 must be a listener. The result arrives later as an "appMetrica" event with
         * deviceId, uuid, deviceIdHash, isError and provider, plus errorReason on failure.
         */
        @Override
        public int invoke(LuaState L) {
            if (!CoronaLua.isListener(L, 1, PROVIDER_NAME)) {
                logMsg(ERROR_MSG, "requestDeviceId(listener) — ожидается функция-слушатель");
                return 0;
            }

            // Only one listener is kept: a new call frees the previous reference before storing
            // its own.
            if (coronaListener != CoronaLua.REFNIL) {
                CoronaLua.deleteRef(L, coronaListener);
            }
            // The listener is stored before the activation check, so even a call that bails out
            // below replaces the earlier listener.
            coronaListener = CoronaLua.newRef(L, 1);

            // Covers a call made before onLoaded has created a dispatcher.
            if (coronaRuntimeTaskDispatcher == null) {
                coronaRuntimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(L);
            }

            Context context = appContext();
            if (context == null || !activated) {
                logMsg(ERROR_MSG, "requestDeviceId до activate() — запроса не будет");
                return 0;
            }

            // The three startup parameters whose values the callback reads into the event.
            final List<String> identifiers = new ArrayList<String>();
            identifiers.add(StartupParamsCallback.APPMETRICA_DEVICE_ID);
            identifiers.add(StartupParamsCallback.APPMETRICA_UUID);
            identifiers.add(StartupParamsCallback.APPMETRICA_DEVICE_ID_HASH);

            try {
                AppMetrica.requestStartupParams(context, new StartupParamsCallback() {
                    @Override
                    public void onReceive(Result result) {
                        Map<String, Object> event = new HashMap<String, Object>();
                        // Missing values become empty strings, so Lua always sees string fields
                        // and never nil.
                        event.put("deviceId", (result != null && result.deviceId != null) ? result.deviceId : "");
                        event.put("uuid", (result != null && result.uuid != null) ? result.uuid : "");
                        event.put("deviceIdHash", (result != null && result.deviceIdHash != null) ? result.deviceIdHash : "");
                        event.put("isError", false);
                        logMsg("", "deviceId " + event.get("deviceId"));
                        dispatchLuaEvent(event);
                    }

                    @Override
                    public void onRequestError(Reason reason, Result result) {
                        Map<String, Object> event = new HashMap<String, Object>();
                        event.put("deviceId", "");
                        event.put("uuid", "");
                        event.put("deviceIdHash", "");
                        // Set explicitly so dispatchLuaEvent keeps true instead of adding its
                        // default false.
                        event.put("isError", true);
                        // The reason's string form, or "unknown" when the SDK passes null.
                        event.put("errorReason", reason == null ? "unknown" : String.valueOf(reason));
                        logMsg(ERROR_MSG, "deviceId не получен: " + event.get("errorReason"));
                        dispatchLuaEvent(event);
                    }
                }, identifiers);
            } catch (Throwable error) {
                logMsg(ERROR_MSG, "requestDeviceId: " + error);
            }

            return 0;
        }
    }

    private class GetDeviceId implements NamedJavaFunction {

        @Override
        public String getName() {
            return "getDeviceId";
        }

        /**
         * Returns the cached device ID synchronously, or nil if it is not yet known, there is no
         * context, or the call throws. There is no activated check.
         */
        @Override
        public int invoke(LuaState L) {
            Context context = appContext();
            if (context == null) {
                L.pushNil();
                return 1;
            }
            try {
                String deviceId = AppMetrica.getDeviceId(context);
                if (deviceId == null) {
                    L.pushNil();
                } else {
                    L.pushString(deviceId);
                }
            } catch (Throwable error) {
                logMsg(ERROR_MSG, "getDeviceId: " + error);
                L.pushNil();
            }
            return 1;
        }
    }

    private class SendEventsBuffer implements NamedJavaFunction {

        @Override
        public String getName() {
            return "sendEventsBuffer";
        }

        /**
         * Before activation this returns silently; afterwards it asks the SDK to send buffered
         * events now.
         */
        @Override
        public int invoke(LuaState L) {
            if (!activated) {
                return 0;
            }
            try {
                AppMetrica.sendEventsBuffer();
            } catch (Throwable error) {
                logMsg(ERROR_MSG, "sendEventsBuffer: " + error);
            }
            return 0;
        }
    }

    private class GetVersion implements NamedJavaFunction {

        @Override
        public String getName() {
            return "getVersion";
        }

        /**
         * Returns two strings: the plugin version, then the SDK version, with "?" in its place if
         * the SDK call throws.
         */
        @Override
        public int invoke(LuaState L) {
            L.pushString(PLUGIN_VERSION);
            try {
                L.pushString(AppMetrica.getLibraryVersion());
            } catch (Throwable error) {
                L.pushString("?");
            }
            return 2;
        }
    }
}
