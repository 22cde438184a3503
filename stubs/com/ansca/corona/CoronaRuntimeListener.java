/*
 * Stand-in for Solar2D's CoronaRuntimeListener: the runtime's lifecycle calls, received by
 * listeners added through CoronaEnvironment.addRuntimeListener.
 */
package com.ansca.corona;

public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);

    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}
