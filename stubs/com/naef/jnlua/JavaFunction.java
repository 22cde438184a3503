/*
 * Stand-in for JNLua's JavaFunction (Solar2D runtime): a function callable from Lua that reads its
 * arguments from the stack and returns how many results it pushed.
 */
package com.naef.jnlua;

public interface JavaFunction {
    int invoke(LuaState L);
}
