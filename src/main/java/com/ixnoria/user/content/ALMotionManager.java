package com.ixnoria.user.content;

import com.ixnoria.core.StateFlags;
import com.ixnoria.core.model.EventType;
import com.ixnoria.core.model.SensorEvent2;
import com.ixnoria.user.callback.ALMotionListener;
import com.ixnoria.user.callback.ALMovementListener;
import com.ixnoria.user.content.data.MotionState;
import com.ixnoria.user.content.data.MovementState;

import java.util.Observable;
import java.util.Observer;

/**
 * Turns MOTION and MOVEMENT events into current and previous states and reports them to at most
 * one listener of each kind.
 */
public class ALMotionManager implements Observer {

    /**
     * current motion state.
     */
    private volatile MotionState motionState = MotionState.NODATA;

    /**
     * previous motion state.
     */
    private volatile MotionState previousMotionState = MotionState.NODATA;

    /**
     * pending motion state.
     */
    private volatile MotionState pendingMotionState = MotionState.NODATA;

    /**
     * flag whether in a commute or non-commute state.
     */
    private volatile boolean commuting = false;

    /**
     * reference to motion listener.
     */
    private ALMotionListener motionListener = null;

    /**
     * current movement state.
     */
    private volatile MovementState movementState = MovementState.UNKNOWN;

    /**
     * previous movement state.
     */
    private volatile MovementState previousMovementState = MovementState.UNKNOWN;

    /**
     * pending movement state.
     */
    private volatile MovementState pendingMovementState = MovementState.UNKNOWN;

    /**
     * reference to movement listener.
     */
    private ALMovementListener movementListener = null;

    /**
     * register motion listener.
     * 
     * @param listener
     *            an call back function reference used to receive motion state
     *            change
     */
    public void registerMotionListener(ALMotionListener listener) {
        // Replaces any earlier listener, and null stops notifications.
        this.motionListener = listener;
    }

    /**
     * register movement listener.
     * 
     * @param listener
     *            an call back function reference used to receive movement state
     *            change
     */
    public void registerMovementListener(ALMovementListener listener) {
        // Replaces any earlier listener, and null stops notifications.
        this.movementListener = listener;
    }

    /**
     * query current motion state.
     * 
     * @return MotionState describing current motion state
     */
    public MotionState getCurrentMotionState() {
        return this.motionState;
    }

    /**
     * query current movement state.
     * 
     * @return MovementState describing current movement state
     */
    public MovementState getCurrentMovementState() {
        return this.movementState;
    }

    /**
     * query current device is still or not, according to the motion state.
     * 
     * @return boolean true if in still state, else false
     */
    public boolean isStationary() {
        if (this.motionState == MotionState.STATIONARY)
            return true;
        else
            return false;
    }

    /**
     * query whether current device is on commute or not.
     * 
     * @return boolean true if is on commute, otherwise false
     */
    public boolean isOnCommute() {
        // neither flag is set, consider as non-commute
        if (StateFlags.onCommute.get() == false
            && StateFlags.gpsOff2.get() == false) {
            // Recomputed from StateFlags on every call, independent of motion state. Either flag
            // set means commuting.
            commuting = false;
        }
        // otherwise, consider as commute
        else {
            commuting = true;
        }
        return commuting;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof SensorEvent2) {
            SensorEvent2 event = (SensorEvent2) data;
            if (event.type == EventType.MOTION) {
                Object e = event.payload;
                // A non-Integer payload or an unlisted code leaves pendingMotionState as it was,
                // so the last state is applied and reported again.
                if (e instanceof Integer) {
                    Integer state = (Integer) e;
                    // Codes 0 to 4 map to STATIONARY, WALKING, MICROMOVEMENT, NODATA and
                    // BIGMOVEMENT.
                    switch (state) {
                        case 0:
                            pendingMotionState = MotionState.STATIONARY;
                            break;
                        case 1:
                            pendingMotionState = MotionState.WALKING;
                            break;
                        case 2:
                            pendingMotionState = MotionState.MICROMOVEMENT;
                            break;
                        case 3:
                            pendingMotionState = MotionState.NODATA;
                            break;
                        case 4:
                            pendingMotionState = MotionState.BIGMOVEMENT;
                            break;
                    }
                }

                // The listener hears every event, even when the state did not change.
                motionState = pendingMotionState;
                if (motionListener != null) {
                    motionListener.onMotionStateChanged(previousMotionState,
                            pendingMotionState);
                }
                // Updated after the callback so the listener receives the earlier state as
                // previous.
                previousMotionState = pendingMotionState;
            } else
            if (event.type == EventType.MOVEMENT) {
                Object e = event.payload;
                // A non-Integer payload or an unlisted code keeps the last pending movement state.
                if (e instanceof Integer) {
                    Integer state = (Integer) e;
                    // Codes 0 to 3 map to UNKNOWN, NOT_MOVING, SLOW_MOVING and FAST_MOVING.
                    switch (state) {
                        case 0:
                            pendingMovementState = MovementState.UNKNOWN;
                            break;
                        case 1:
                            pendingMovementState = MovementState.NOT_MOVING;
                            break;
                        case 2:
                            pendingMovementState = MovementState.SLOW_MOVING;
                            break;
                        case 3:
                            pendingMovementState = MovementState.FAST_MOVING;
                            break;
                    }
                }

                // Applied and reported on every MOVEMENT event, even when unchanged.
                movementState = pendingMovementState;
                if (movementListener != null) {
                    movementListener.onMovementChanged(previousMovementState,
                            pendingMovementState);
                }
                // Set after notifying, so the callback sees the old value as previous.
                previousMovementState = pendingMovementState;
            }
        }
    }
}
