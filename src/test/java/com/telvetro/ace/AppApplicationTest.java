/*
 * Robolectric tests of the manifest's Application class. Starting it must load the product,
 * channel, joint and ext records into LowSdkEnvir and make CrashNought the default
 * uncaught-exception handler. CheckDerivedClassFixedName must accept AppApplication but refuse a
 * differently named subclass and a class outside the hierarchy.
 */
package com.telvetro.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telvetro.crashnought.CrashNought;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.product.uc.AppApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app start, as the manifest's Application. */
@RunWith(RobolectricTestRunner.class)
public class AppApplicationTest {
    @Test
    public void startReadsTheManifestRecordsAndInstallsCrashNought() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        // Robolectric creates the manifest's Application before the test body runs, so these
        // records are already loaded here.
        assertEquals("kingdom", LowSdkEnvir.Product.getRec().LowSdkProductId);
        assertEquals("http://127.0.0.1:18480/data/v1", LowSdkEnvir.Product.getRec().GetWebDataRootUrl());
        assertEquals("uc", LowSdkEnvir.Channel.getRec().LowSdkChannelId);
        // The joint express joins jt, the channel id and the product id with ~, giving
        // jt~uc~kingdom.
        assertEquals("jt~uc~kingdom", LowSdkEnvir.Joint.getRec().GetJointProductExpress());
        assertEquals("{}", LowSdkEnvir.Ext.getRecJsonSrc());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashNought);
    }

    /**
     * A proper subclass whose name is not the fixed one, used for the refusal case.
     */
    static class GameApplication extends AceApplicationAbstract {
    }

    @Test
    public void wronglyNamedOrForeignClassesAreRefused() {
        AceApplicationAbstract.CheckDerivedClassFixedName(AppApplication.class);
        // Both refusals throw IllegalArgumentException rather than returning a flag.
        assertThrows(IllegalArgumentException.class,
                () -> AceApplicationAbstract.CheckDerivedClassFixedName(GameApplication.class));
        assertThrows(IllegalArgumentException.class,
                () -> AceApplicationAbstract.CheckDerivedClassFixedName(Object.class));
    }
}
