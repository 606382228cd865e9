package com.ixnoria.user.callback;

import com.ixnoria.user.content.data.MovementState;

/**
 * Interface for tracking movement state change.
 */
public interface ALMovementListener {
	/**
	 * Notify movement state change based on new sample.
	 * 
	 * @param previous
	 *            previous state
	 * @param current
	 *            current state
	 */
	void onMovementChanged(MovementState previous, MovementState current);
}
