/*
 * Wraps the app's private preferences file as a string key-value store and seeds default
 * connection, sound and device values. Each setKey commits at once through one shared editor, and
 * getKey returns an empty string for a key that was never stored.
 */
package de.eltatra.zeiterfassung.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import de.eltatra.zeiterfassung.R;

public class Settings extends ContextWrapper {
    /**
     * Field initializers run after super(superContext), so the base context is already attached
     * when the preferences file is opened here.
     */
    private final SharedPreferences mSharedPref = getSharedPreferences(
            getResources().getString(R.string.preference_file_key),
            Context.MODE_PRIVATE
    );
    private final SharedPreferences.Editor mEditor = mSharedPref.edit();

    @SuppressLint("CommitPrefEdits")
    public Settings(Context superContext) {
        super(superContext);

        // Defaults are rewritten on every construction until first_start holds "false", so edited
        // settings survive a new Settings object only after setFirstStart(false) has been called.
        if (getKey("first_start").isEmpty() || Boolean.parseBoolean(getKey("first_start")))
            setDefault();
    }

    public void setKey(String key, String value) {
        mEditor.putString(key, value);
        mEditor.commit();
    }

    private void setDefault() {
        setKey("server_address", "http://timeclock.example/");
        setKey("webservice_url", "ExampleClient/example/azeterminalservice/azeterminalservide.asmx");
        setKey("sound", "true");
        setKey("terminal_id", "0");
        setKey("deviceKey", "");
        setKey("deviceGuid", "");
    }

    public String getKey(String key) {
        return mSharedPref.getString(key, "");
    }

}
