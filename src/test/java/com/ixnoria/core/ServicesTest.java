package com.ixnoria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

public class ServicesTest extends SdkTestBase {

    @Test
    public void startAndStopServices() throws Exception {
        ShadowApplication host = Shadows.shadowOf(app);
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        ixnoria.startServices();
        await(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(ALCoreService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm restart = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, restart.getType());
        assertEquals(900000L, restart.getIntervalMs());
        assertFalse(prefs.getBoolean("PREF_MANUAL_STOPPED", true));
        assertTrue(prefs.getBoolean("PREF_AUTO_REBOOT_ON", false));

        ixnoria.stopServices();
        await(() -> prefs.getBoolean("PREF_MANUAL_STOPPED", false));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(ALCoreService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("PREF_AUTO_REBOOT_ON", true));
    }

    @Test
    public void masterServiceRestartsCoreServiceUnlessStoppedByHand() throws Exception {
        ShadowApplication host = Shadows.shadowOf(app);
        Robolectric.buildService(ALMasterService.class).create().startCommand(0, 1);
        assertNull("no account yet", host.getNextStartedService());

        register();
        Robolectric.buildService(ALMasterService.class).create().startCommand(0, 2);
        Intent restarted = host.getNextStartedService();
        assertNotNull(restarted);
        assertEquals(ALCoreService.class.getName(), restarted.getComponent().getClassName());

        ixnoria.stopServices();
        await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_MANUAL_STOPPED", false));
        host.clearStartedServices();
        Robolectric.buildService(ALMasterService.class).create().startCommand(0, 3);
        assertNull(host.getNextStartedService());
    }

    @Test
    public void logoutClearsAccountAndRows() throws Exception {
        register();
        recordRows(2, 37790000, -122400000);
        await(() -> ixnoria.getDBHelper().getRecentRows(600, true).size() == 2);

        ixnoria.logout();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.contains("uid") || prefs.contains("token") || prefs.contains("userid"));
        assertEquals(-1, ixnoria.getCredential().userId);
        assertEquals("", ixnoria.getCredential().token);
        assertNull(ixnoria.getProfileManager().getUid());
        assertEquals(0, storedRows());
        assertEquals(0, ixnoria.getDBHelper().getRecentRows(600, true).size());
    }
}
