/*
 * Both switches are off, so no module's DEBUG logging runs.
 */
package com.pelnenix.util;

/**
 * Switches for the DEBUG logging of each module.
 */
public class DebugConstants {
    public static final boolean DEBUG_MY_EVENTS = false;
    public static final boolean DEBUG_PUSH = false;
}
