/*
 * Lets shared code reach the PermissionManager of the screen it runs on.
 */
package com.pelnenix.bearing.client.util.permissions;

/**
 * A screen that asks for permissions through its PermissionManager.
 */
public interface ManagedPermissionActivity {
    PermissionManager getPermissionManager();
}
