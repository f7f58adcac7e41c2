// Stand-in for the push SDK's preference store (the SDK is not served on any registry): the user
// tags the SDK keeps, stored on the device in SharedPreferences.
package preference;

import android.content.Context;
import android.content.SharedPreferences;

import core.AppCore;

public final class PreferenceStore {
    private static final String NAME = "growthpush_preferences";
    private static final PreferenceStore instance = new PreferenceStore();

    private PreferenceStore() {
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return AppCore.getInstance().getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences().getString(key, null);
    }
}
