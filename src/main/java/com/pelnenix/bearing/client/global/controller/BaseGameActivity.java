package com.pelnenix.bearing.client.global.controller;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens.
 */
public class BaseGameActivity extends FragmentActivity {
}
