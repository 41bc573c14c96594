/*
 * A single stateless User whose ident is read from the app settings on every call, so it reflects
 * the latest sign-in.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.util.StringUtility;

/**
 * The app user, as sign-in left it in the app settings ("appUserIdent"). Sign-in itself is not part
 * of this program.
 */
public class User {

    private static final User instance = new User();

    public static User getInstance() {
        return instance;
    }

    public boolean isAuthenticatedAsAppUser() {
        // Signed in only when the stored ident is neither null nor empty.
        return !StringUtility.isNullOrEmpty(getIdent());
    }

    public String getIdent() {
        return AppSetting.settingValueForName("appUserIdent");
    }
}
