/*
 * PrefsMap stores each Rec as JSON under a string key in the "test_prefs_map" prefs, and the test
 * runs put, get, key set, remove and whole-map reads through it. It also checks that an entry
 * which does not parse reads back as null.
 */
package com.telvetro.jean.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;

/** A map of JSON values kept in DES-stored prefs. */
@RunWith(RobolectricTestRunner.class)
public class PrefsMapTest {
    static class Rec {
        String name;
        int level;
    }

    @Test
    public void roundTripKeySetAndSpoiledEntry() {
        PrefsMap<Rec> map = new PrefsMap<>("test_prefs_map", Rec.class);
        Rec rec = new Rec();
        rec.name = "hero";
        rec.level = 3;
        map.Put("a", rec);
        // A null value still keeps its key: Get gives null, and GetKeySet still lists "b".
        map.Put("b", null);
        assertEquals(3, map.Get("a").level);
        assertNull(map.Get("b"));
        assertNull(map.Get("missing"));
        assertEquals(Set.of("a", "b"), map.GetKeySet());

        map.Remove("b");
        Map<String, Rec> all = map.GetMap();
        assertEquals(Set.of("a"), all.keySet());
        assertEquals("hero", all.get("a").name);

        // Writes text that is not JSON straight into the same prefs name, so Get meets a spoiled
        // entry and returns null.
        SharedPrefsHelper.SetSharedPrefs_WithDes("test_prefs_map", "c", "{spoiled");
        assertNull(map.Get("c"));
    }
}
