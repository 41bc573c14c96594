/*
 * Declares a callback for a screen to apply its orientation lock again.
 */
package com.pelnenix.bearing.client.eventguide.controller;

/**
 * A screen whose orientation ScreenLocker decides.
 */
public interface IScreenLockable {
    void updateLockState();
}
