// Stand-in for the advertising-id client (an ad service, not available here): a random id made
// once and kept in SharedPreferences; limit ad tracking is off.
package q;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class a_2 {
    private static final String PREFS = "advertising_id";

    /** The advertising-id info: a() the id, b() whether ad tracking is limited. */
    public static final class Info {
        private final String id;
        private final boolean limitTracking;

        Info(String id, boolean limitTracking) {
            this.id = id;
            this.limitTracking = limitTracking;
        }

        public String a() {
            return id;
        }

        public boolean b() {
            return limitTracking;
        }
    }

    private a_2() {
    }

    public static synchronized Info b(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new Info(id, false);
    }
}
