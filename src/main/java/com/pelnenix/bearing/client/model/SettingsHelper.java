/*
 * Reads and writes app settings through AppSetting, and can parse a stored value as JSON.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import org.json.JSONException;
import org.json.JSONTokener;

public class SettingsHelper {

    /**
     * @return the stored value parsed as JSON (an object, array, string or number), or null when
     * the setting is absent or is no JSON
     */
    public static Object settingJSONForName(String name, DBContext.DBContextType contextType) {
        String value = AppSetting.settingValueForName(name);
        if (value == null) {
            return null;
        }
        try {
            // nextValue reads the first value in the text: an object such as {"a":1} becomes a
            // JSONObject, and a bare number becomes a Number.
            return new JSONTokener(value).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    public static void saveAppSettingValueForName(String value, String name) {
        AppSetting.saveSettingValueForName(value, name);
    }
}
