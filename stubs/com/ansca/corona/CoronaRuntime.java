/*
 * Stand-in for Solar2D's CoronaRuntime, the host that runs an app's Lua: start tells the listeners
 * onLoaded, runs main.lua's part and tells them onStarted; require loads a plug-in as Solar2D
 * does, by creating <name>.LuaLoader and calling it with the name; exit tells them onExiting.
 */
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.Map;
import java.util.WeakHashMap;

public class CoronaRuntime {
    private static final Map<LuaState, CoronaRuntime> runtimes = new WeakHashMap<LuaState, CoronaRuntime>();

    private final LuaState luaState = new LuaState();
    private boolean running;

    public CoronaRuntime() {
        runtimes.put(luaState, this);
    }

    static CoronaRuntime of(LuaState L) {
        return runtimes.get(L);
    }

    public LuaState getLuaState() {
        return luaState;
    }

    public boolean isRunning() {
        return running;
    }

    /** mainLua plays the app's main.lua, called with no arguments. */
    public void start(JavaFunction mainLua) {
        running = true;
        for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
            listener.onLoaded(this);
        }
        luaState.pushJavaFunction(mainLua);
        luaState.call(0, 0);
        for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
            listener.onStarted(this);
        }
    }

    /**
     * Leaves the library table that the plug-in registered on top of the stack and returns the
     * plug-in's loader, which the app's Java side may call.
     */
    public JavaFunction require(String name) throws ReflectiveOperationException {
        JavaFunction loader = (JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance();
        luaState.pushJavaFunction(loader);
        luaState.pushString(name);
        luaState.call(1, 1);
        return loader;
    }

    public void exit() {
        if (running) {
            for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
                listener.onExiting(this);
            }
            running = false;
        }
        CoronaEnvironment.removeRuntimeListeners();
    }
}
