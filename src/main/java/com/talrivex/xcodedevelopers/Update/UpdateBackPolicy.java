/*
 * Maps the forced-update and task-root flags to a back action: forced updates ignore back, a task
 * root goes to the main screen, and anything else pops.
 */
package com.talrivex.xcodedevelopers.Update;

public final class UpdateBackPolicy {

    public enum BackAction {
        IGNORE,
        POP,
        GO_MAIN
    }

    private UpdateBackPolicy() {
    }

    public static BackAction resolve(boolean isForceUpdate, boolean isTaskRoot) {
        if (isForceUpdate) {
            return BackAction.IGNORE;
        }
        if (isTaskRoot) {
            return BackAction.GO_MAIN;
        }
        return BackAction.POP;
    }
}
