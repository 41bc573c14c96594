/*
 * Reads and writes name and value rows of the app settings table through the content resolver and
 * AppContentProvider's settings URI. Every read goes through settingForName, which the value,
 * enabled and no-overwrite paths build on; a write inserts a row with name and value.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.AppContentProvider;

/**
 * One named value of the app settings table.
 */
public class AppSetting {

    private final String name;
    private final String value;

    private AppSetting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    private static ContentResolver resolver() {
        return ApplicationDelegate.getContext().getContentResolver();
    }

    /**
     * @return the stored setting, or null when there is none under that name
     */
    public static AppSetting settingForName(String name) {
        // Takes the first matching row only; the name goes in as a selection argument, so it is
        // bound as a value and not read as SQL.
        Cursor cursor = resolver().query(AppContentProvider.getAppSettingsUri(), new String[] {"value"}, "name = ?", new String[] {name}, null);
        try {
            return cursor.moveToFirst() ? new AppSetting(name, cursor.getString(0)) : null;
        } finally {
            // Closed in finally so the cursor is released even when reading it fails.
            cursor.close();
        }
    }

    public static String settingValueForName(String name) {
        AppSetting setting = settingForName(name);
        return setting == null ? null : setting.value;
    }

    /**
     * A setting is enabled when its value is "1".
     */
    public static boolean settingEnabledForKey(String key) {
        // Any other value, and a missing setting, read as false.
        return "1".equals(settingValueForName(key));
    }

    public static void saveSettingValueForName(String value, String name) {
        saveSettingValueForName(value, name, true);
    }

    /**
     * @param overwrite when false, a value already stored under the name is kept
     */
    public static void saveSettingValueForName(String value, String name, boolean overwrite) {
        // With overwrite false the setting is looked up first, and nothing is written when one
        // exists.
        if (overwrite || settingForName(name) == null) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", value);
            resolver().insert(AppContentProvider.getAppSettingsUri(), values);
        }
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
