/*
 * Stand-in for Solar2D's CoronaLua helpers: listener references in the Lua registry, event tables
 * and their dispatch to a Lua function listener.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public final class CoronaLua {
    public static final int REFNIL = LuaState.REFNIL;

    private CoronaLua() {
    }

    /** True when the value at the index is a function that can receive eventName events. */
    public static boolean isListener(LuaState L, int index, String eventName) {
        return L.type(index) == LuaType.FUNCTION;
    }

    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref();
    }

    public static void deleteRef(LuaState L, int ref) {
        L.unref(ref);
    }

    /** Pushes a table whose name field is the event's name. */
    public static void newEvent(LuaState L, String eventName) {
        L.newTable();
        L.pushString(eventName);
        L.setField(-2, "name");
    }

    /** Pushes a Boolean, Number or String as its Lua value, anything else as nil. */
    public static void pushValue(LuaState L, Object value) {
        if (value instanceof Boolean) {
            L.pushBoolean((Boolean) value);
        } else if (value instanceof Number) {
            L.pushNumber(((Number) value).doubleValue());
        } else if (value instanceof String) {
            L.pushString((String) value);
        } else {
            L.pushNil();
        }
    }

    /**
     * Calls the referenced listener with the event table on top of the stack, leaving nresults
     * results above the event; a freed or nil reference calls nothing.
     */
    public static void dispatchEvent(LuaState L, int listenerRef, int nresults) {
        L.pushRef(listenerRef);
        if (L.type(-1) != LuaType.FUNCTION) {
            L.pop(1);
            return;
        }
        L.pushValue(-2);
        L.call(1, nresults);
    }
}
