/*
 * Looks up the PowerManager system service. Returns null instead of throwing when the lookup
 * raises SecurityException or the service is not a PowerManager.
 */
package util;

import android.content.Context;
import android.os.PowerManager;

public final class PowerUtils {

    public static PowerManager getPowerManager(Context context){
        try{
            return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        } catch (SecurityException e){
            return null;
        } catch (ClassCastException e){
            return null;
        }
    }
}
