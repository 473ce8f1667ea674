/*
 * Keeps a fixed set of app flags and counters in one private SharedPreferences file named after
 * the class, through static getters, setters and removers. getInstance must run once with a
 * Context before any other static method, because it is the only place that fills the shared
 * mSharedPreferences and mPrefsEditor fields; until then each of those calls dereferences null.
 * Every save, remove and clear writes through the one shared editor and commits at once, and each
 * getter reads straight from the preferences, falling back to a default when the key is absent.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CheckPushReviewerPreferences {

    //region Variables

    private static CheckPushReviewerPreferences instance; //Singleton unique instance
    /**
     * Backing store read by every getter; it stays null until getInstance has run.
     */
    private static SharedPreferences mSharedPreferences;
    /**
     * The file name is the simple class name, so renaming the class points the store at a
     * different, empty file.
     */
    public static final String PREFERENCE_FILE = CheckPushReviewerPreferences.class.getSimpleName();
    /**
     * One editor is reused for every write, and each method commits right after its change, so no
     * edit is left pending between calls.
     */
    private static SharedPreferences.Editor mPrefsEditor;

    public static final String CHECK_PUSH_STATE = "check_push_state";
    public static final String CHECK_LOGIN_SKIP_STATE = "check_login_skip_state";
    public static final String CHECK_MIB_IMPORT_URL_STATE = "check_mib_import_url_state";
    public static final String CHECK_MIB_IMPORT_ENABLE = "check_mib_import_enable";
    public static final String CHECK_PUSH_STATE_LOGOUT= "check_push_state_logout";
    public static final String SHOW_LOGIN_ALERT= "show_login_alert";
    public static final String IMPORT_STATE_LOGIN = "import_state_login";

    //endregion

    private CheckPushReviewerPreferences() {
    }

    public static CheckPushReviewerPreferences getInstance(Context context)
    {
        // Only the first call builds the instance and opens the file; later calls return the same
        // instance whatever Context they pass.
        if (instance == null)
        {
            // Create the instance
            instance = new CheckPushReviewerPreferences();
            mSharedPreferences = context.getSharedPreferences(
                    CheckPushReviewerPreferences.PREFERENCE_FILE, Context.MODE_PRIVATE);
            mPrefsEditor = mSharedPreferences.edit();

        }
        return instance;
    }

    public static void savePushState(int newState)
    {
        mPrefsEditor.putInt(CHECK_PUSH_STATE, newState);
        // commit writes synchronously before returning, so a following getPushState sees the new
        // value.
        mPrefsEditor.commit();
    }

    public static int getPushState()
    {
        // Returns 0 when nothing was saved or after removePushState, so a stored 0 and a missing
        // entry look the same.
        return mSharedPreferences.getInt(CHECK_PUSH_STATE, 0);
    }

    public static void removePushState()
    {
        mPrefsEditor.remove(CHECK_PUSH_STATE);
        mPrefsEditor.commit();
    }

    public static void saveLoginSkipState(boolean newState)
    {
        mPrefsEditor.putBoolean(CHECK_LOGIN_SKIP_STATE, newState);
        mPrefsEditor.commit();
    }

    public static boolean getLoginSkipState()
    {
        // Defaults to false, like the other boolean getters here, so a removed flag reads as
        // false.
        return mSharedPreferences.getBoolean(CHECK_LOGIN_SKIP_STATE, false);
    }

    public static void removeLoginSkipState()
    {
        mPrefsEditor.remove(CHECK_LOGIN_SKIP_STATE);
        mPrefsEditor.commit();
    }

    public static void saveMibImportUrlState(boolean newState)
    {
        mPrefsEditor.putBoolean(CHECK_MIB_IMPORT_URL_STATE, newState);
        mPrefsEditor.commit();
    }

    public static boolean getMibImportUrlState()
    {
        return mSharedPreferences.getBoolean(CHECK_MIB_IMPORT_URL_STATE, false);
    }

    public static void removeMibImportUrlState()
    {
        mPrefsEditor.remove(CHECK_MIB_IMPORT_URL_STATE);
        mPrefsEditor.commit();
    }

    public static void saveMibImportEnable(boolean newState)
    {
        mPrefsEditor.putBoolean(CHECK_MIB_IMPORT_ENABLE, newState);
        mPrefsEditor.commit();
    }

    public static boolean getMibImportEnable()
    {
        return mSharedPreferences.getBoolean(CHECK_MIB_IMPORT_ENABLE, false);
    }

    public static void removeMibImportEnable()
    {
        mPrefsEditor.remove(CHECK_MIB_IMPORT_ENABLE);
        mPrefsEditor.commit();
    }

    public static void savePushStateLogOut(boolean newState)
    {
        mPrefsEditor.putBoolean(CHECK_PUSH_STATE_LOGOUT, newState);
        mPrefsEditor.commit();
    }

    public static boolean getPushStateLogOut()
    {
        return mSharedPreferences.getBoolean(CHECK_PUSH_STATE_LOGOUT, false);
    }

    public static void removePushStateLogOut()
    {
        mPrefsEditor.remove(CHECK_PUSH_STATE_LOGOUT);
        mPrefsEditor.commit();
    }

    public static void saveShowLoginAlert(boolean newState)
    {
        mPrefsEditor.putBoolean(SHOW_LOGIN_ALERT, newState);
        mPrefsEditor.commit();
    }

    public static boolean getShowLoginAlert()
    {
        return mSharedPreferences.getBoolean(SHOW_LOGIN_ALERT, false);
    }

    public static void removeShowLoginAlert()
    {
        mPrefsEditor.remove(SHOW_LOGIN_ALERT);
        mPrefsEditor.commit();
    }

    public static void saveImportStateLogin(int newState)
    {
        mPrefsEditor.putInt(IMPORT_STATE_LOGIN, newState);
        mPrefsEditor.commit();
    }

    public static int getImportStateLogin()
    {
        // Also defaults to 0 when the key is missing or was removed.
        return mSharedPreferences.getInt(IMPORT_STATE_LOGIN, 0);
    }

    public static void removeImportStateLogin()
    {
        mPrefsEditor.remove(IMPORT_STATE_LOGIN);
        mPrefsEditor.commit();
    }

    public static void clearAll()
    {
        // Drops every key in this file, not only the constants declared above, then commits.
        mPrefsEditor.clear();
        mPrefsEditor.commit();
    }
}
