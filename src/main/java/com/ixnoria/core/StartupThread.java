package com.ixnoria.core;

final class StartupThread extends Thread {
    private Ixnoria app;

    StartupThread(Ixnoria app) {
        this.app = app;
    }

    @Override
    public final void run() {
        // Runs off the calling thread. Any Throwable is printed, not rethrown, and it skips the
        // remaining steps.
        try {
            app.stopCoreService();
            app.cancelRestart();
            ObserverHub.getInstance().clearObservers();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
