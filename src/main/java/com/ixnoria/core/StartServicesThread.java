package com.ixnoria.core;

final class StartServicesThread extends Thread {
    private Ixnoria ixnoria;

    StartServicesThread(Ixnoria ixnoria) {
        super();
        this.ixnoria = ixnoria;
    }

    /**
     * The core service starts with instantOn true before the restart alarm is scheduled. Any
     * Throwable is printed and dropped.
     */
    public final void run() {

        try {
            ixnoria.startCoreService(true);
            ixnoria.scheduleRestart(ixnoria.appContext);
            ObserverHub hub = ObserverHub.getInstance();
            hub.addObserver(ixnoria.placeManager);
            hub.addObserver(ixnoria.motionManager);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
