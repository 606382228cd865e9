package com.ixnoria.user.callback;

import com.ixnoria.user.content.data.MotionState;

/**
 * Interface for tracking motion state change.
 */
public interface ALMotionListener {
	void onMotionStateChanged(MotionState previous, MotionState current);
}
