/*
 * Checks error reports posted to /support/L-ReportLogCtnr. One GameServer serves the whole class,
 * and before each test L is pointed at it and the request log is cleared, so Reports returns only
 * this test's report bodies. ReportAndWait raises a Unity exception through MainActivity and polls
 * L's own prefs until LOG_CTNR_KEY_SET changes, which the test treats as the sign that the server
 * has answered. The tests cover one report per stack key per version, a build field with no value,
 * and CrashNought reporting a crash before passing it to the handler that was set earlier.
 */
package com.telvetro.logger;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvetro.testing.Statics;
import com.telvetro.crashnought.CrashNought;
import com.telvetro.jean.android.ApplicationHelper;
import com.telvetro.product.uc.MainActivity;
import com.telvetro.stubs.GameServer;
import com.telvetro.testing.Looping;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Error reports to <support>/L-ReportLogCtnr, from Unity and from CrashNought. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    /**
     * Static, so every test shares one server on port 18480, the port that setUp points L at.
     */
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        L.EnableNetReport("http://127.0.0.1:18480/support");
        server.clearRequests();
    }

    private static List<String> Reports() {
        return server.getRequests().stream().filter(r -> r.path.equals("/support/L-ReportLogCtnr"))
                .map(r -> r.body).collect(Collectors.toList());
    }

    private static SharedPreferences LPrefs() {
        // L keeps its report state in prefs named by its canonical class name, so the test reads
        // the same keys L writes.
        return ApplicationHelper.getApp().getSharedPreferences(L.class.getCanonicalName(), Context.MODE_PRIVATE);
    }

    /** Reports and waits until the server's answer has stored the key. */
    private static void ReportAndWait(MainActivity main, String strStack) {
        // The wait only ends when the key set changes, so callers must pass a stack not yet
        // reported in this version, or Until keeps polling.
        String strKeysBefore = LPrefs().getString("LOG_CTNR_KEY_SET", "");
        main.LowSdk_HandleSystemException("NullReferenceException: hero", strStack, "Exception");
        Looping.Until(() -> {
            String strKeys = LPrefs().getString("LOG_CTNR_KEY_SET", ""); // cleared at once on a new version
            return !strKeys.isEmpty() && !strKeys.equals(strKeysBefore);
        });
    }

    @Test
    public void unityExceptionReportedOncePerStackKeyPerVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String strStack = "Game.Hero.Move () (at Assets/Hero.cs:12)\nGame.Loop.Update () (at Assets/Loop.cs:5)\n";
        ReportAndWait(main, strStack);
        assertEquals(1, Reports().size());
        assertTrue(Reports().get(0).contains("NullReferenceException: hero"));

        // Reporting the same stack again, and the same stack with a "Rethrow as" line added, must
        // not post new reports: only the new Shop stack below raises the count to 2.
        main.LowSdk_HandleSystemException("NullReferenceException: hero", strStack, "Exception");
        main.LowSdk_HandleSystemException("TargetInvocationException: wrap",
                strStack.replace("\nGame.Loop", "\nRethrow as TargetInvocationException: wrap\nGame.Loop"), "Exception");
        ReportAndWait(main, "Game.Shop.Buy () (at Assets/Shop.cs:40)\n");
        assertEquals(2, Reports().size());

        // A different stored version name makes the next report start a new version, so the stack
        // already reported is sent again and the count reaches 3.
        LPrefs().edit().putString("LAST_VERSION_NAME", "1.1.0.0").commit();
        ReportAndWait(main, strStack);
        assertEquals(3, Reports().size());
    }

    @Test
    public void aBuildFieldWithoutValueIsReportedAsNull() throws Exception {
        // Reflection reaches L's private static instance so its cached device info can be cleared,
        // and the next report then collects the build fields while TAGS is null.
        Field selfField = L.class.getDeclaredField("self");
        selfField.setAccessible(true);
        Object self = selfField.get(null);
        Field deviceInfo = L.class.getDeclaredField("deviceInfo"); // collected once per process
        deviceInfo.setAccessible(true);
        deviceInfo.set(self, null);
        ShadowBuild.setTags(null);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ReportAndWait(main, "Game.Bag.Open () (at Assets/Bag.cs:3)\n");
            // A missing build value is written as the string "null", not left out of the JSON.
            assertTrue(Reports().get(0).contains("\"TAGS\":\"null\""));
        } finally {
            deviceInfo.set(self, null); // the next report collects the real fields again
        }
    }

    @Test
    public void crashNoughtReportsThenPassesOnToTheHandlerFoundAtInstall() throws Exception {
        // Clearing the CrashNought instance lets Init install again, so it picks up the handler
        // set on the next line.
        Statics.Set(CrashNought.class, "_Self", null);
        List<Throwable> passed = new CopyOnWriteArrayList<>();
        // Set before Init, so this is the handler CrashNought finds at install and passes each
        // crash on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
        CrashNought.Init();

        // The logged line appears in the crash report, so the report carries recent log lines.
        L.i("ErrorReportTest", "before the crash");
        RuntimeException boom = new RuntimeException("boom");
        Thread thread = new Thread(() -> {
            throw boom;
        });
        thread.start();
        // The assertions follow join without any polling, so the report must already have been
        // sent when the crash reached the earlier handler.
        thread.join();
        assertEquals(List.of(boom), passed);
        assertEquals(1, Reports().size());
        assertTrue(Reports().get(0).contains("before the crash"));
    }
}
