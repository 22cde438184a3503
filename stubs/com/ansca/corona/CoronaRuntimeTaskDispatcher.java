/*
 * Stand-in for Solar2D's CoronaRuntimeTaskDispatcher: send queues a task on the runtime's thread,
 * here the main looper, and runs it with the runtime; a task that comes due after the runtime
 * exited is dropped, and the Lua stack is left as the task found it.
 */
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;

    public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        this.runtime = runtime;
    }

    /** For the runtime that owns the Lua state. */
    public CoronaRuntimeTaskDispatcher(LuaState L) {
        this(CoronaRuntime.of(L));
    }

    public void send(final CoronaRuntimeTask task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runtime.isRunning()) {
                    LuaState L = runtime.getLuaState();
                    int top = L.getTop();
                    task.executeUsing(runtime);
                    L.pop(L.getTop() - top);
                }
            }
        });
    }
}
