/*
 * Stores login session data and a few boolean flags in the private SharedPreferences file
 * "loginPreferences", with one editor per instance. Every save or remove commits immediately, so
 * the value is readable as soon as the call returns. String getters return null when the key was
 * never stored, which lets callers tell an absent entry from a saved value. Boolean getters fall
 * back to false. getDeviceId reads the platform ANDROID_ID once and caches it here, so later calls
 * return the stored copy.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public class LoginPreferences {
	
	//region Variables
	private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Kept only so getDeviceId can reach the content resolver.
     */
    private Context mContext;
    
    //endregion
    
    //region Constants
    public static final String PREFERENCE_LOGIN = "loginPreferences";
    public static final String PREFERENCE_SESSION_TOKEN = "sessionToken";
    public static final String PREFERENCE_SESSION_TOKEN_KEY = "sessionTokenKey";
    public static final String PREFERENCE_EXIT_LOGIN = "exitLogin";
    public static final String PREFERENCE_REVOKE_ISSUES = "revokeIssues";
    public static final String PREFERENCE_CANCEL_DOWNLOADING_ISSUE = "cancelDownloadingIssue";
    public static final String PREFERENCE_DEVICE_ID = "deviceId";
    
    //endregion
    
    //region Constructor
	public LoginPreferences(Context context) {
		this.mSharedPreferences = context.getSharedPreferences(PREFERENCE_LOGIN, Context.MODE_PRIVATE);
		this.mEditor = mSharedPreferences.edit();
		mContext = context;
	}
	
	//endregion
	
	//region Methods
    public void saveSessionToken(String token) {

        mEditor.putString(PREFERENCE_SESSION_TOKEN, token);
        mEditor.commit();
    }
    
    public String getSessionToken() {

        // Starts as null so that a missing key yields null rather than the "" default of
        // getString.
        String token = null;

        if (mSharedPreferences.contains(PREFERENCE_SESSION_TOKEN)) {
            token = mSharedPreferences.getString(PREFERENCE_SESSION_TOKEN, "");
        }

        return token;
    }
    
    public void removeSessionToken() {

        // Guarded by contains, so removing a key that is not there causes no commit.
        if (mSharedPreferences.contains(PREFERENCE_SESSION_TOKEN)) {
            mEditor.remove(PREFERENCE_SESSION_TOKEN);
            mEditor.commit();
        }
    }
    
    public void saveSessionTokenKey(String tokenKey) {

        mEditor.putString(PREFERENCE_SESSION_TOKEN_KEY, tokenKey);
        mEditor.commit();
    }
    
    public String getSessionTokenKey() {

        String token = null;

        if (mSharedPreferences.contains(PREFERENCE_SESSION_TOKEN_KEY)) {
            token = mSharedPreferences.getString(PREFERENCE_SESSION_TOKEN_KEY, "");
        }

        return token;
    }
    
    public void removeSessionTokenKey() {

        if (mSharedPreferences.contains(PREFERENCE_SESSION_TOKEN_KEY)) {
            mEditor.remove(PREFERENCE_SESSION_TOKEN_KEY);
            mEditor.commit();
        }
    }
    
    public void saveExitLogin(boolean exitLogin) {

        mEditor.putBoolean(PREFERENCE_EXIT_LOGIN, exitLogin);
        mEditor.commit();
    }
    
    public boolean getExitLogin() {

        // False when the flag was never saved.
        boolean exitLogin = false;

        if (mSharedPreferences.contains(PREFERENCE_EXIT_LOGIN)) {
        	exitLogin = mSharedPreferences.getBoolean(PREFERENCE_EXIT_LOGIN, false);
        }

        return exitLogin;
    }
    
    public void saveRevokeIssues(boolean revokedIssues) {
        mEditor.putBoolean(PREFERENCE_REVOKE_ISSUES, revokedIssues);
        mEditor.commit();
    }

    public boolean getRevokeIssues() {

        boolean revokedIssues = false;

        if (mSharedPreferences.contains(PREFERENCE_REVOKE_ISSUES)) {
            revokedIssues = mSharedPreferences.getBoolean(PREFERENCE_REVOKE_ISSUES, false);
        }

        return revokedIssues;
    }
    
    public void saveCancelDownloadingIssue(boolean cancelDownloadingIssue) {
        mEditor.putBoolean(PREFERENCE_CANCEL_DOWNLOADING_ISSUE, cancelDownloadingIssue);
        mEditor.commit();
    }

    public boolean getCancelDownloadingIssue() {

        boolean cancelDownloadingIssue = false;

        if (mSharedPreferences.contains(PREFERENCE_CANCEL_DOWNLOADING_ISSUE)) {
            cancelDownloadingIssue = mSharedPreferences.getBoolean(PREFERENCE_CANCEL_DOWNLOADING_ISSUE, false);
        }

        return cancelDownloadingIssue;
    }
    
    
    /**
     * Returns the cached device id; on first use it reads Settings.Secure.ANDROID_ID, stores it
     * and returns it.
     */
    public String getDeviceId()
    {
    	String deviceId = null;
    	if (mSharedPreferences.contains(PREFERENCE_DEVICE_ID)) {
    		deviceId = mSharedPreferences.getString(PREFERENCE_DEVICE_ID, "");
        }
    	
    	// Only a missing key leads here; a stored value, even an empty string, is returned as is.
    	if (deviceId == null)
    	{
  
             deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                     Settings.Secure.ANDROID_ID);

    		
            // Caching makes later calls skip the system lookup, and they keep returning this first
            // value even if the platform id changes.
            mEditor.putString(PREFERENCE_DEVICE_ID, deviceId);
            mEditor.commit();
    	}
    	
        return deviceId;
    }
    
    //endregion
}
