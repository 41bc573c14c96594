/*
 * Declares a memberless annotation whose nested enum has the single constant APP.
 */
package com.pelnenix.bearing.client.annotation;

/**
 * Names the database that a setting or model lives in.
 */
public @interface DBContext {

    enum DBContextType {
        APP
    }
}
