/*
 * Looks up the user's per-event profile in the stored map, which is read and parsed again on every
 * lookup, and wraps a found entry to expose its ident.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import org.json.JSONObject;

/**
 * The user's profile in one event. The profiles are kept in the app setting "eventProfiles", a JSON
 * object from event oid to profile.
 */
public class UserProfile {

    private final JSONObject profile;

    private UserProfile(JSONObject profile) {
        this.profile = profile;
    }

    private static JSONObject profiles() {
        Object profiles = SettingsHelper.settingJSONForName("eventProfiles", DBContext.DBContextType.APP);
        // An absent setting, a value that is not JSON, or JSON that is not an object all count as
        // an empty map, so lookups then report no profile.
        return profiles instanceof JSONObject ? (JSONObject) profiles : new JSONObject();
    }

    public static boolean hasProfileForEvent(String eventOid) {
        return profiles().optJSONObject(eventOid) != null;
    }

    public static UserProfile getEventProfile(String eventOid) {
        JSONObject profile = profiles().optJSONObject(eventOid);
        return profile == null ? null : new UserProfile(profile);
    }

    public String getIdent() {
        // Null when the profile has no ident.
        return profile.optString("ident", null);
    }
}
