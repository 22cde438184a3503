/*
 * Stand-in for Solar2D's CoronaActivity, the activity that hosts the runtime: it creates the
 * runtime when created and exits it when destroyed.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

public class CoronaActivity extends Activity {
    private CoronaRuntime runtime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.setCoronaActivity(this);
        runtime = new CoronaRuntime();
    }

    @Override
    protected void onDestroy() {
        runtime.exit();
        CoronaEnvironment.setCoronaActivity(null);
        super.onDestroy();
    }

    public CoronaRuntime getRuntime() {
        return runtime;
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return new CoronaRuntimeTaskDispatcher(runtime);
    }
}
