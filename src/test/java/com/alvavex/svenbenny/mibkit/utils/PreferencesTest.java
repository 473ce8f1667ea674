package com.alvavex.svenbenny.mibkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void loginPreferencesKeepTheSession() {
        LoginPreferences prefs = new LoginPreferences(mContext);
        assertNull(prefs.getSessionToken());
        prefs.saveSessionToken("tok");
        prefs.saveSessionTokenKey("session_token");
        prefs.saveExitLogin(true);

        LoginPreferences again = new LoginPreferences(mContext);
        assertEquals("tok", again.getSessionToken());
        assertEquals("session_token", again.getSessionTokenKey());
        assertTrue(again.getExitLogin());

        again.removeSessionToken();
        assertNull(prefs.getSessionToken());
        prefs.saveSessionToken("");
        assertEquals("", again.getSessionToken());
    }

    @Test
    public void deviceIdIsReadOnceAndKept() {
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "first");
        assertEquals("first", new LoginPreferences(mContext).getDeviceId());
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "second");
        assertEquals("first", new LoginPreferences(mContext).getDeviceId());
    }

    @Test
    public void checkPushReviewerPreferencesSaveAndClear() {
        CheckPushReviewerPreferences.getInstance(mContext);
        CheckPushReviewerPreferences.savePushState(3);
        CheckPushReviewerPreferences.saveLoginSkipState(true);
        CheckPushReviewerPreferences.saveImportStateLogin(2);
        assertEquals(3, CheckPushReviewerPreferences.getPushState());
        assertTrue(CheckPushReviewerPreferences.getLoginSkipState());
        assertEquals(2, mContext.getSharedPreferences("CheckPushReviewerPreferences", 0).getInt("import_state_login", 0));

        CheckPushReviewerPreferences.removePushState();
        assertEquals(0, CheckPushReviewerPreferences.getPushState());
        CheckPushReviewerPreferences.clearAll();
        assertFalse(CheckPushReviewerPreferences.getLoginSkipState());
        assertEquals(0, CheckPushReviewerPreferences.getImportStateLogin());
    }
}
