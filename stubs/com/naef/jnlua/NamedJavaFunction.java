/*
 * Stand-in for JNLua's NamedJavaFunction (Solar2D runtime): a JavaFunction with the name under
 * which LuaState.register puts it.
 */
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
