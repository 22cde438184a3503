/*
 * Stand-in for Solar2D's CoronaRuntimeTask: work that a CoronaRuntimeTaskDispatcher runs with the
 * runtime on the runtime's thread.
 */
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
