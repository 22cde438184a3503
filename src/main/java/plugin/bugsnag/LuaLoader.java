/*
 * Exposes Bugsnag error reporting to Lua as a library of three functions, each bound through a
 * small NamedJavaFunction wrapper that forwards to a method of this loader. The loader registers
 * itself for runtime lifecycle events when it is built, and acts only on the exit event, to
 * release the stored Lua listener. init must run before the other functions: it stores the
 * optional listener, reads optional user details and starts Bugsnag. dispatchEvent queues a task
 * that sends a message event to that listener with the runtime's Lua state.
 */
package plugin.bugsnag;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Used both to recognise the listener passed to init and as the name of every event built in
	 * dispatchEvent.
	 */
	private static final String EVENT_NAME = "pluginBugSnagEvent";
	/**
	 * Registry reference to the Lua listener; it is REFNIL until init receives a listener, and
	 * again after the runtime exits.
	 */
	private int fListener = CoronaLua.REFNIL;

	/**
	 * Creates a new Lua interface to this plugin.
	 */
	public LuaLoader() 
	{
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke( LuaState L )
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new InitWrapper(), new CrashWrapper(), new LeaveBreadcrumbWrapper()
		};
		// The name that will be used to access these functions from Solar2d
		String libName = L.toString( 1 );
		// Registers the functions under the name given as the first argument; returning 1 hands
		// back the value left on top of the stack.
		L.register( libName, luaFunctions );
		return 1;
	}

	@Override
	public void onExiting(CoronaRuntime coronaRuntime) {
		// Frees the registry slot before the Lua state goes away; resetting to REFNIL keeps a
		// later dispatch from using a stale reference.
		CoronaLua.deleteRef(coronaRuntime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
	}

	public void dispatchEvent(String message) {
		// Sending a task defers the Lua work until the runtime executes it and supplies its own
		// Lua state.
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {

			@Override
			public void executeUsing(CoronaRuntime coronaRuntime) {
				LuaState L = coronaRuntime.getLuaState();

				CoronaLua.newEvent(L, EVENT_NAME);

				L.pushString(message);
				// The event table sits at -2 under the pushed string, so the string becomes its
				// message field.
				L.setField(-2, "message");
				try {
					CoronaLua.dispatchEvent(L, fListener, 0);
				} catch (Exception ignored) {
				}
			}
		});

	}

	// Optional listener first; user info (id, email, name) is read from a table on top of the stack
	public int init(LuaState L) {
		if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
			fListener = CoronaLua.newRef(L, 1);
		}

		String userId = null;
		String email = null;
		String name = null;

		// Index -1 is the top of the stack, so the user table may be the only argument or come
		// after the listener: init(listener, {id = "7"}) reads that table, while init(listener)
		// alone finds the listener on top and logs instead.
		if (L.isTable(-1)) {
			L.getField(-1, "id");
			if (L.isString(-1)) {
				userId = L.toString(-1);
			}
			L.pop(1); // Pop "id"

			L.getField(-1, "email");
			if (L.isString(-1)) {
				email = L.toString(-1);
			}
			L.pop(1); // Pop "email"

			L.getField(-1, "name");
			if (L.isString(-1)) {
				name = L.toString(-1);
			}
			L.pop(1); // Pop "name"

		} else {
			Log.e("Solar2d-ironSourceSDK", "^^^^^Not a table");
		}

		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

		Configuration config = Configuration.load(coronaActivity);
		// The user is set only when all three fields are strings; if any one is missing, the
		// loaded configuration is left as it is.
		if (userId != null && email != null && name != null) {
			config.setUser(userId, email, name);
		}
		Bugsnag.start(coronaActivity, config);

		return 0;
	}

	// Reports a test error to Bugsnag without crashing the app
	public int crash(LuaState L) {
		// notify sends a handled report without throwing, so the app keeps running.
		Bugsnag.notify(new RuntimeException("Test error"));
		return 0;
	}
	public int leaveBreadcrumb(LuaState L) {
		String breadcrumb = L.checkString(1);
		if (breadcrumb != null) {
			Bugsnag.leaveBreadcrumb(breadcrumb);
		}
		return 0;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}

	@Override
	public void onStarted(CoronaRuntime coronaRuntime) {
	}

	@Override
	public void onSuspended(CoronaRuntime coronaRuntime) {
	}

	@Override
	public void onResumed(CoronaRuntime coronaRuntime) {
	}


	private class LeaveBreadcrumbWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "leaveBreadcrumb";
		}

		@Override
		public int invoke(LuaState luaState) {
			return leaveBreadcrumb(luaState);
		}
	}

	private class InitWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState luaState) {
			return init(luaState);
		}
	}

	private class CrashWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "crash";
		}

		@Override
		public int invoke(LuaState luaState) {
			return crash(luaState);
		}
	}
}
