package com.teldavik.rw;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class UserProfileUtils {
    /**
     * Get the files dir for a specified user
     * 
     * @param context App context
     * @return File
     */
    public static File getUserFilesDir(Context context, String fileName) {
        // fileName is resolved under the app's private files directory. The file itself is not
        // created here.
        return new File(context.getFilesDir(), fileName);
    }

    /**
     * Get the files dir for a specified user
     * 
     * @param context App context
     * @return File
     */
    public static File getDeviceFilesDir(Context context, String fileName) {
        // The device and user variants resolve to the same location.
        return getUserFilesDir(context, fileName);
    }

    /**
     * Get the shared preferences for a specified user
     * 
     * @param context App context
     * @param name
     * @param mode
     * @return SharedPreferences
     */
    public static SharedPreferences getUserSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    /**
     * Get the shared preferences for a specified user
     * 
     * @param context
     * @param name
     * @param mode
     * @return SharedPreferences
     */
    public static SharedPreferences getDeviceSharedPreferences(Context context, String name, int mode) {
        // Returns the same preferences file as the user variant for an equal name and mode.
        return getUserSharedPreferences(context, name, mode);
    }
}
