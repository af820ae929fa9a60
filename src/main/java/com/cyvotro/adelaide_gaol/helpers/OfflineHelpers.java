/*
 * Keeps boolean settings in one private shared preferences file, opened through the application
 * context so an instance never holds on to an activity.
 */
package com.cyvotro.adelaide_gaol.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept between runs of the app, in one shared preferences file.
 */
public class OfflineHelpers
{
    private static final String PREFS_NAME = "AdelaideGaolPrefs";

    private SharedPreferences sharedPreferences;

    public OfflineHelpers(Context context)
    {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveBooleanToSharedPrefs(String key, boolean value)
    {
        // apply() commits to memory at once and writes the file in the background, so a following
        // read sees the new value.
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanFromSharedPrefs(String key, boolean defaultValue)
    {
        // defaultValue is returned when the key has never been saved.
        return sharedPreferences.getBoolean(key, defaultValue);
    }
}
