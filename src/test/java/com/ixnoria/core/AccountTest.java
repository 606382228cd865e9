package com.ixnoria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.SdkTestBase;
import com.ixnoria.core.model.DbRecord;
import com.ixnoria.user.content.ALProfileManager;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.util.Encryptor;

import java.security.InvalidParameterException;

import org.junit.Test;

public class AccountTest extends SdkTestBase {

    @Test
    public void registerSavesAccountAndSyncsDeviceConfig() throws Exception {
        IntervalConfig.intervalScale = 1;
        Events events = new Events();
        ixnoria.register(APP_ID, API_KEY, events);

        String uid = (String) events.expect(ALEvents.REGISTRATION_CALLBACK);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(uid, prefs.getString("uid", null));
        assertEquals(uid, ixnoria.getProfileManager().getUid());
        assertTrue(ixnoria.getCredential().userId > 0);
        assertEquals(ixnoria.getCredential().userId, prefs.getLong("userid", -1));
        assertEquals(32, ixnoria.getCredential().token.length());
        assertNotEquals(ixnoria.getCredential().token, prefs.getString("token", ""));
        assertTrue(prefs.getLong("register_time", 0) > 0);
        // As after a restart: a new profile manager loads what was saved, and rows are stored.
        Encryptor.setReady(false);
        ALProfileManager restarted = new ALProfileManager(app, new TrackingState());
        restarted.loadAccount();
        assertEquals(uid, restarted.getUid());
        assertEquals(ixnoria.getProfileManager().getLastLoginTime(), restarted.getLastLoginTime());
        DbRecord record = new DbRecord();
        record.timestamp = (int) (System.currentTimeMillis() / 1000) - 5;
        ixnoria.getNetworkManager().enqueueSample(record);
        await(() -> storedRows() == 1);

        // minDist is the last thing the config sync's answer sets.
        await(() -> IntervalConfig.intervalScale == 5);
        assertTrue(prefs.getLong("deviceId", -1) > 0);
        assertEquals(prefs.getLong("deviceId", -1), ixnoria.getCredential().deviceId);
    }

    @Test
    public void authenticateSignsInTheAppUserAndRefusesAWrongKey() throws Exception {
        Events events = new Events();
        ixnoria.authenticate("alice", APP_ID, API_KEY, events);
        assertEquals("alice", events.expect(ALEvents.AUTHENTICATE_CALLBACK));
        long userId = ixnoria.getCredential().userId;
        String token = ixnoria.getCredential().token;
        assertTrue(userId > 0);

        ixnoria.authenticate("alice", APP_ID, API_KEY, events);
        events.expect(ALEvents.AUTHENTICATE_CALLBACK);
        assertEquals(userId, ixnoria.getCredential().userId);
        assertNotEquals(token, ixnoria.getCredential().token);

        ixnoria.authenticate("alice", APP_ID, "wrong-key", events);
        assertEquals("invalid signature", events.expect(ALEvents.SERVER_ERROR_CALLBACK));
        assertEquals(userId, ixnoria.getCredential().userId);
    }

    @Test
    public void unreachableServerGivesGeneralError() throws Exception {
        String server = System.getProperty("ixnoria.server");
        System.setProperty("ixnoria.server", "http://127.0.0.1:1");
        try {
            Events events = new Events();
            ixnoria.register(APP_ID, API_KEY, events);
            events.expect(ALEvents.GENERAL_ERROR_CALLBACK);
        } finally {
            System.setProperty("ixnoria.server", server);
        }
        assertEquals(-1, ixnoria.getCredential().userId);
    }

    @Test
    public void signInArgumentsAreChecked() {
        Events events = new Events();
        assertThrows(InvalidParameterException.class, () -> ixnoria.register(APP_ID, " ", events));
        assertThrows(InvalidParameterException.class, () -> ixnoria.register(APP_ID, API_KEY, null));
        assertThrows(InvalidParameterException.class, () -> ixnoria.authenticate("", APP_ID, API_KEY, events));
        assertThrows(InvalidParameterException.class, () -> ixnoria.authenticate("alice", APP_ID, null, events));
        assertTrue(events.received.isEmpty());
    }

    @Test
    public void rowsAreNotStoredBeforeAnAccountExists() throws Exception {
        DbRecord record = new DbRecord();
        record.timestamp = (int) (System.currentTimeMillis() / 1000) - 5;
        record.locType = 30;
        ixnoria.getNetworkManager().enqueueSample(record);

        await(() -> ixnoria.getDBHelper().getRecentRows(600, true).size() == 1);
        assertEquals(0, storedRows());
    }
}
