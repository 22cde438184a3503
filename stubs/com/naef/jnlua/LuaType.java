/*
 * Stand-in for JNLua's LuaType (the Lua value types of the Solar2D runtime's JNLua binding); only
 * the types that the stand-in LuaState holds.
 */
package com.naef.jnlua;

public enum LuaType {
    NIL, BOOLEAN, NUMBER, STRING, TABLE, FUNCTION;

    /** The name Lua's type() gives, for example "string". */
    public String displayText() {
        return name().toLowerCase();
    }
}
