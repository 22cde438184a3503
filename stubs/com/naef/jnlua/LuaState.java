/*
 * Stand-in for JNLua's LuaState, the Lua state of the Solar2D runtime. It keeps a real Lua value
 * stack (nil, boolean, number, string, table, Java function) with Lua's index rules: positive
 * indices count from the running function's first argument, negative ones from the top. Only the
 * members that the plug-ins and the runtime stand-in call are here; a few, such as ref and
 * pushRef, stand for what the C API does for Solar2D's CoronaLua.
 */
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LuaState {
    /** Lua's reference for nil, as luaL_ref returns it. */
    public static final int REFNIL = -1;

    /** A Lua table; next walks its keys in insertion order. Number keys are kept as Double. */
    private static final class Table {
        final Map<Object, Object> fields = new LinkedHashMap<Object, Object>();
    }

    /** Marks an index above the top, Lua's "none", which is not nil. */
    private static final Object NONE = new Object();

    private final List<Object> stack = new ArrayList<Object>();
    /** Number of slots below the running function's first argument. */
    private int base = 0;
    private final Map<String, Object> globals = new HashMap<String, Object>();
    private final Map<Integer, Object> registry = new HashMap<Integer, Object>();
    private int nextRef = 1;

    private int slot(int index) {
        return index > 0 ? base + index - 1 : stack.size() + index;
    }

    private Object value(int index) {
        int slot = slot(index);
        if (index == 0 || slot < base || slot >= stack.size()) {
            return NONE;
        }
        return stack.get(slot);
    }

    private Table table(int index) {
        Object value = value(index);
        if (!(value instanceof Table)) {
            throw new IllegalStateException("attempt to index a " + typeName(index) + " value");
        }
        return (Table) value;
    }

    private void push(Object value) {
        stack.add(value instanceof Number ? (Object) ((Number) value).doubleValue() : value);
    }

    private Object popValue() {
        return stack.remove(stack.size() - 1);
    }

    public int getTop() {
        return stack.size() - base;
    }

    /** Returns the type at the index, or null where there is no value. */
    public LuaType type(int index) {
        Object value = value(index);
        if (value == NONE) {
            return null;
        }
        if (value == null) {
            return LuaType.NIL;
        }
        if (value instanceof Boolean) {
            return LuaType.BOOLEAN;
        }
        if (value instanceof Double) {
            return LuaType.NUMBER;
        }
        if (value instanceof String) {
            return LuaType.STRING;
        }
        return value instanceof Table ? LuaType.TABLE : LuaType.FUNCTION;
    }

    public String typeName(int index) {
        LuaType type = type(index);
        return type == null ? "no value" : type.displayText();
    }

    public boolean isTable(int index) {
        return type(index) == LuaType.TABLE;
    }

    /** True for strings and numbers, as Lua converts numbers to strings. */
    public boolean isString(int index) {
        return type(index) == LuaType.STRING || type(index) == LuaType.NUMBER;
    }

    /**
     * A string, a number in Lua's form (42 as "42", 1.5 as "1.5"), or null for any other type.
     * As in Lua, a number is turned into that string in its stack slot.
     */
    public String toString(int index) {
        Object value = value(index);
        if (value instanceof Double) {
            double number = (Double) value;
            String string = number == Math.rint(number) && Math.abs(number) < 1e15
                    ? Long.toString((long) number) : Double.toString(number);
            stack.set(slot(index), string);
            return string;
        }
        return value instanceof String ? (String) value : null;
    }

    /** Like toString, but a value that is neither string nor number raises a Lua error. */
    public String checkString(int index) {
        String string = toString(index);
        if (string == null) {
            throw new IllegalArgumentException(
                    "bad argument #" + index + " (string expected, got " + typeName(index) + ")");
        }
        return string;
    }

    /** A number, a string that reads as one, else 0. */
    public double toNumber(int index) {
        Object value = value(index);
        if (value instanceof Double) {
            return (Double) value;
        }
        try {
            return value instanceof String ? Double.parseDouble(((String) value).trim()) : 0;
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    /** False only for nil, false and no value. */
    public boolean toBoolean(int index) {
        Object value = value(index);
        return value != null && value != NONE && !Boolean.FALSE.equals(value);
    }

    public void pushNil() {
        push(null);
    }

    public void pushBoolean(boolean value) {
        push(value);
    }

    public void pushNumber(double value) {
        push(value);
    }

    public void pushString(String value) {
        push(value);
    }

    public void pushJavaFunction(JavaFunction function) {
        push(function);
    }

    public void pushValue(int index) {
        Object value = value(index);
        push(value == NONE ? null : value);
    }

    public void newTable() {
        push(new Table());
    }

    public void pop(int count) {
        for (int i = 0; i < count; i++) {
            popValue();
        }
    }

    /** Pushes table[key] for the table at the index. */
    public void getField(int index, String key) {
        push(table(index).fields.get(key));
    }

    /** Pops the top value into table[key] for the table at the index; nil removes the key. */
    public void setField(int index, String key) {
        Table table = table(index);
        Object value = popValue();
        if (value == null) {
            table.fields.remove(key);
        } else {
            table.fields.put(key, value);
        }
    }

    /** Pops the top value into table[key] for the table at the index. */
    public void rawSet(int index, int key) {
        table(index).fields.put((double) key, popValue());
    }

    /**
     * Pops a key and pushes the pair after it in the table at the index (the first pair for nil),
     * returning false with nothing pushed when there is none.
     */
    public boolean next(int index) {
        Table table = table(index);
        Object key = popValue();
        Iterator<Map.Entry<Object, Object>> pairs = table.fields.entrySet().iterator();
        if (key != null) {
            while (pairs.hasNext() && !pairs.next().getKey().equals(key)) {
                // skips up to the given key
            }
        }
        if (!pairs.hasNext()) {
            return false;
        }
        Map.Entry<Object, Object> pair = pairs.next();
        push(pair.getKey());
        push(pair.getValue());
        return true;
    }

    /** Builds a table of the functions by name, sets it as the global moduleName and leaves it on the stack. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        Table module = new Table();
        for (NamedJavaFunction function : functions) {
            module.fields.put(function.getName(), function);
        }
        globals.put(moduleName, module);
        push(module);
    }

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    /**
     * Calls the Java function below the nargs arguments on top; function and arguments are
     * replaced by its results, cut or filled with nil to nresults unless nresults is -1.
     */
    public void call(int nargs, int nresults) {
        int functionSlot = stack.size() - nargs - 1;
        Object function = stack.get(functionSlot);
        if (!(function instanceof JavaFunction)) {
            throw new IllegalStateException("attempt to call a " + typeName(-nargs - 1) + " value");
        }
        int callerBase = base;
        base = functionSlot + 1;
        int count;
        try {
            count = ((JavaFunction) function).invoke(this);
        } finally {
            base = callerBase;
        }
        List<Object> results = new ArrayList<Object>(stack.subList(stack.size() - count, stack.size()));
        while (stack.size() > functionSlot) {
            popValue();
        }
        for (int i = 0; i < (nresults < 0 ? count : nresults); i++) {
            push(i < count ? results.get(i) : null);
        }
    }

    /** Pops the top value into the registry, as luaL_ref does; nil gives REFNIL. */
    public int ref() {
        Object value = popValue();
        if (value == null) {
            return REFNIL;
        }
        registry.put(nextRef, value);
        return nextRef++;
    }

    public void unref(int reference) {
        registry.remove(reference);
    }

    /** Pushes the registry value of the reference, nil once it is freed. */
    public void pushRef(int reference) {
        push(registry.get(reference));
    }
}
