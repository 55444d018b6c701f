/*
 * Checks that the device id and the temp-active id each read back unchanged, differ from one
 * another, and that setting the temp-active id changes only that id.
 */
package com.telvetro.support;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device id and the temp-active id, kept in prefs. */
@RunWith(RobolectricTestRunner.class)
public class IdsTest {
    @Test
    public void idsPersistAndTempActiveIdIsReplaced() {
        String strDeviceId = DeviceHelper.GetDeviceId();
        String strTempActiveId = TempActiveHelper.GetTempActiveId();
        // Equal second reads show that each id is kept after its first read, not made anew on
        // every call.
        assertEquals(strDeviceId, DeviceHelper.GetDeviceId());
        assertEquals(strTempActiveId, TempActiveHelper.GetTempActiveId());
        assertNotEquals(strDeviceId, strTempActiveId);

        TempActiveHelper.SetTempActiveId("former-id");
        assertEquals("former-id", TempActiveHelper.GetTempActiveId());
        assertEquals(strDeviceId, DeviceHelper.GetDeviceId());
    }
}
