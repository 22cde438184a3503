/*
 * Stand-in for Solar2D's CoronaEnvironment: the runtime listeners and the current CoronaActivity,
 * whose application context it hands out (null while there is no activity).
 */
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
    private static final List<CoronaRuntimeListener> runtimeListeners = new ArrayList<CoronaRuntimeListener>();
    private static CoronaActivity coronaActivity;

    private CoronaEnvironment() {
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        runtimeListeners.add(listener);
    }

    /** A copy, so a listener added while the runtime calls them waits for the next call. */
    static List<CoronaRuntimeListener> getRuntimeListeners() {
        return new ArrayList<CoronaRuntimeListener>(runtimeListeners);
    }

    /** The listeners belong to the runtime that exits. */
    static void removeRuntimeListeners() {
        runtimeListeners.clear();
    }

    static void setCoronaActivity(CoronaActivity activity) {
        coronaActivity = activity;
    }

    public static CoronaActivity getCoronaActivity() {
        return coronaActivity;
    }

    public static Context getApplicationContext() {
        return coronaActivity == null ? null : coronaActivity.getApplicationContext();
    }
}
