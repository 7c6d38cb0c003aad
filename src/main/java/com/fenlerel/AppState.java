package com.fenlerel;

/**
 * Process-wide state of the app's screens.
 */
public class AppState {
    /** A registration key dialog is waiting to be shown again. */
    public static boolean keyDialogPending = false;
}
