package com.ixnoria.core;

/**
 * Kinds of EventBuffer entries; their names are written into the entries.
 */
public enum MotionType {
    LOCKED,
    ACTIVE,
    DRIVING,
    UNKNOWN
}
