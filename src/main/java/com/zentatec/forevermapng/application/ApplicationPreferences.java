/*
 * Reads and writes typed settings in one private SharedPreferences file. Each getter goes through
 * get, which falls back from the stored value to the DEFAULTS table and then to a zero-like
 * fallback for its type, and converts the result to the requested type. Setters apply each change
 * through the shared editor, and savePreferences commits that same editor.
 */
package com.zentatec.forevermapng.application;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application's one preference store, kept in SharedPreferences. A key that was never written
 * answers its default from PreferenceTypes.
 */
public class ApplicationPreferences {

    /**
     * The constructor opens this file in MODE_PRIVATE; under another name, earlier values would
     * not be read and every key would answer its default.
     */
    private static final String PREFERENCES_NAME = "forevermapPreferences";

    /**
     * The static block fills this once; a key with no entry here falls to the getter's own
     * fallback (false, "", 0, 0L or 0f).
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();

    static {
        DEFAULTS.put(PreferenceTypes.K_SELECTED_LANGUAGE, PreferenceTypes.DEF_SELECTED_LANGUAGE);
        DEFAULTS.put(PreferenceTypes.K_ADDRESS_COUNTRY, PreferenceTypes.DEF_ADDRESS_COUNTRY);
        DEFAULTS.put(PreferenceTypes.K_USAGE_NUMBER, PreferenceTypes.DEF_USAGE_NUMBER);
        DEFAULTS.put(PreferenceTypes.K_DISTANCE_UNIT, PreferenceTypes.DEF_DISTANCE_UNIT);
        // The int casts box these defaults as Integer, the type putInt leaves in the stored map,
        // so a default reads back like a written value.
        DEFAULTS.put(PreferenceTypes.K_ROUTING_TYPE_VALUE, (int) PreferenceTypes.DEF_ROUTING_TYPE);
        DEFAULTS.put(PreferenceTypes.K_MAP_STYLES, PreferenceTypes.DAY_MAP_STYLE);
        DEFAULTS.put(PreferenceTypes.K_MAP_VERSION, (int) PreferenceTypes.DEF_MAP_VERSION);
        DEFAULTS.put(PreferenceTypes.K_ROUTE_PROFILE_FOR_NAVIGATION, PreferenceTypes.DEF_ROUTE_PROFILE);
        DEFAULTS.put(PreferenceTypes.DEBUG_NAVIGATION_TYPE, PreferenceTypes.DEF_NAVIGATION_TYPE);
        DEFAULTS.put(PreferenceTypes.K_MAP_DISPLAY_IN_NAVIGATION, PreferenceTypes.DEF_MAP_DISPLAY_IN_NAVIGATION);
        DEFAULTS.put(PreferenceTypes.K_SOUND_FILES_VERSION, PreferenceTypes.DEF_SOUND_FILES_VERSION);
        DEFAULTS.put(PreferenceTypes.K_MAX_MAP_CACHE_SIZE, (int) PreferenceTypes.DEF_MAX_MAP_CACHE_SIZE);
        DEFAULTS.put(PreferenceTypes.K_WORLD_PRICE, PreferenceTypes.DEF_WORLD_PRICE);
        DEFAULTS.put(PreferenceTypes.K_AUDIO_OUTPUT, PreferenceTypes.DEF_AUDIO_OUTPUT);
        DEFAULTS.put(PreferenceTypes.K_USER_ID, -1);
    }

    private final SharedPreferences preferences;

    private final SharedPreferences.Editor editor;

    public ApplicationPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * The stored value, else the key's default, else the given fallback. Imported old data may
     * hold a number where a text is read, so the getters convert.
     */
    private Object get(String key, Object fallback) {
        // A stored value is returned in whatever type it was written, whichever getter asked; the
        // getters do the converting.
        Object value = preferences.getAll().get(key);
        if (value == null) {
            value = DEFAULTS.get(key);
        }
        return value == null ? fallback : value;
    }

    public boolean getBooleanPreference(String key) {
        Object value = get(key, false);
        // A non-Boolean is parsed from its text: a stored "TRUE" reads as true, and a stored 1
        // becomes "1" and so false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }

    public String getStringPreference(String key) {
        return get(key, "").toString();
    }

    public int getIntPreference(String key) {
        Object value = get(key, 0);
        // Any Number is narrowed; text must be a whole number, so a stored "3" gives 3 and "3.5"
        // throws NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public long getLongPreference(String key) {
        Object value = get(key, 0L);
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public float getFloatPreference(String key) {
        // Always goes through text: a stored Integer 2 gives "2" and so 2.0f, while a stored
        // Boolean throws NumberFormatException.
        return Float.parseFloat(get(key, 0f).toString());
    }

    public void setPreference(String key, boolean value) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        editor.putBoolean(key, value).apply();
    }

    public void setPreference(String key, String value) {
        editor.putString(key, value).apply();
    }

    public void setPreference(String key, int value) {
        editor.putInt(key, value).apply();
    }

    public void setPreference(String key, long value) {
        editor.putLong(key, value).apply();
    }

    public void setPreference(String key, float value) {
        editor.putFloat(key, value).apply();
    }

    public void removePreference(String key) {
        editor.remove(key).apply();
    }

    /** Values are seen by reads as soon as they are set; this writes them out. */
    public void savePreferences() {
        // commit() blocks until the write to disk finishes.
        editor.commit();
    }
}
