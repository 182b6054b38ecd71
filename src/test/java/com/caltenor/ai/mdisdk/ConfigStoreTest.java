/*
 * Checks that ConfigStore writes to and reads from the app's "mdisdk_preferences"
 * SharedPreferences. One test saves options, the device token and the payload backlog, then reads
 * them back. The other seeds version 1 values straight into the preferences and expects
 * migrateStorage to move them to version 2. The same prefs object is read raw, so the tests see
 * what the store actually wrote, not only what its load methods return.
 */
package com.caltenor.ai.mdisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.Collections;
import mdi.sdk.ConfigStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ConfigStore store = ConfigStore.getInstance();
    /**
     * Mode 0 is MODE_PRIVATE. This handle bypasses ConfigStore, so assertions can look at the
     * stored values themselves.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("mdisdk_preferences", 0);

    @Test
    public void roundTripsOptionsDeviceTokenAndBacklog() {
        Options options = new Options.Builder().setClientID("client-1").setSessionKey("session-1")
                .setFlow("checkout").setEnvironment(SardineEnvironment.SANDBOX).setRegion(Options.Region.EU).build();
        store.saveOptions(app, options);
        Options loaded = store.loadOptions(app);
        assertEquals("client-1", loaded.clientID);
        assertEquals("session-1", loaded.sessionKey);
        assertEquals("checkout", loaded.flow);
        assertEquals(SardineEnvironment.SANDBOX, loaded.environment);
        assertEquals(Options.Region.EU, loaded.region);

        store.saveDeviceToken(app, "dt-1");
        assertEquals("dt-1", store.loadDeviceToken(app));
        // The stored string must not hold the plain token. The store transforms it on save, and
        // loadDeviceToken undoes that transform.
        assertFalse(prefs.getString("daawerbUUmdbrhu", "").contains("dt-1"));

        store.addPayloadBacklog(app, Collections.singletonMap("TKEYS", "12,1,field"));
        assertEquals(1, store.loadPayloadBacklog(app).size());
        assertTrue(store.loadPayloadBacklog(app).get(0).contains("12,1,field"));
        store.clearPayloadBacklog(app);
        // After clearing, the load returns null, not an empty list.
        assertNull(store.loadPayloadBacklog(app));
    }

    @Test
    public void migrateStorageMovesVersionOneValues() {
        // Version 1 kept values rotated by one letter: "efwjdf-2" holds "device-2".
        prefs.edit().putInt("zdkJKOYRHkmkjhj", 1).putString("daawerbUUmdbrhu", "efwjdf-2")
                .putString("xxdrrEpp6re38", "old backlog").commit();

        store.migrateStorage(app);

        assertEquals("device-2", store.loadDeviceToken(app));
        // The version int goes from 1 to 2. The old backlog key is removed rather than carried
        // over.
        assertEquals(2, prefs.getInt("zdkJKOYRHkmkjhj", 0));
        assertFalse(prefs.contains("xxdrrEpp6re38"));
    }
}
