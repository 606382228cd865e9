package com.ixnoria.core.model;

/**
 * ALMotionManager acts only on MOTION and MOVEMENT.
 */
public enum EventType {
    /**
     * initial.
     */
    UNKNOWN,

    /**
     * place event.
     */
    PLACE,

    /**
     * motion event.
     */
    MOTION,

    /**
     * movement event.
     */
    MOVEMENT
}
