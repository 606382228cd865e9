package com.ixnoria.user.content.data;

public enum MotionState {
	NODATA,
	STATIONARY,
	WALKING,
	MICROMOVEMENT,
	BIGMOVEMENT
}
