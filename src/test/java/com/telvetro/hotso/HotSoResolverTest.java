/*
 * Robolectric tests of the HotSoResolver steps that StrapLoaderFragment S6 runs, and of
 * MainActivity.LowSdk_InitSdk's report of the mounted result. Resolve repeats S6's call order
 * against the local stub and records what the listener reports in thread-safe lists, since five
 * workers run at once. Files named with '~' in the repo are mounted as directory paths. The tests
 * cover a first fetch from the CDN, a rerun that fetches nothing, a fallback to the web copy when
 * the CDN copy is bad, a file missing from both, and the JSON that LowSdk_InitSdk builds.
 */
package com.telvetro.hotso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvetro.testing.Statics;
import com.telvetro.abrepo.IAbRepoInjection;
import com.telvetro.hotgo.CheckHashItem;
import com.telvetro.hotgo.HotGoExceptionAbstract;
import com.telvetro.hotgo.HotGoException_Net;
import com.telvetro.hotgo.HotGoResolverAbstract;
import com.telvetro.product.uc.MainActivity;
import com.telvetro.stubs.GameServer;
import com.telvetro.testing.DataFolders;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** StrapLoaderFragment S6's resolve of the native data, and LowSdk_InitSdk's report of it. */
@RunWith(RobolectricTestRunner.class)
public class HotSoResolverTest {
    /**
     * Repo path under both the web and cdn roots of the stub; in file names, '~' stands for a
     * directory separator.
     */
    private static final String REPO = "HotSo/repo/android/";
    private static final String MAIN = "lib~armeabi-v7a~libmain.so", INF = "any_os_dll.inf";
    private static GameServer gameServer;
    /**
     * Written by listener callbacks on worker threads, hence CopyOnWriteArrayList; a fresh list is
     * made for each test instance.
     */
    private final List<String> reportedList = new CopyOnWriteArrayList<>();
    private final List<HotGoExceptionAbstract> caughtList = new CopyOnWriteArrayList<>();
    private final List<HotGoResolverAbstract.CheckOrCreatePayloadResult> resultList = new CopyOnWriteArrayList<>();

    @BeforeClass public static void StartServer() throws IOException {
        gameServer = new GameServer();
        gameServer.start();
    }

    @AfterClass public static void StopServer() {
        gameServer.stop();
    }

    @Before public void FreshFilesDir() throws ReflectiveOperationException {
        Statics.UseThisTestsApp();
    }

    /** S6's steps: New, SyncSetUp, UnMountAll, CheckOrCreateData_ByConcurrent(5), MountAll unless a worker failed. */
    private HotSoResolver Resolve() {
        // Cleared so that FileGets sees only this resolve's downloads.
        gameServer.clearRequests();
        // Base URLs for the web and CDN copies on the stub, and domain d1.
        HotSoResolver.New(new IAbRepoInjection() {
            @Override public String getWebUrl() { return "http://127.0.0.1:18480/web"; }
            @Override public String getCdnUrl() { return "http://127.0.0.1:18480/cdn"; }
            @Override public String getLowSdkDomainId() { return "d1"; }
        }, new HotGoResolverAbstract.IListener() {
            @Override public void ReportUrlRetry(int c) { }
            @Override public void ReportCurrentCheckHashItem(CheckHashItem rec) { reportedList.add(rec.pathname); }
            @Override public void ReportCheckOrCreatePayloadResult(HotGoResolverAbstract.CheckOrCreatePayloadResult r) { resultList.add(r); }
            @Override public void CatchHotGoException(Thread t, HotGoExceptionAbstract e) { caughtList.add(e); }
        });
        HotSoResolver r = HotSoResolver.Self();
        r.SyncSetUp();
        r.UnMountAll();
        r.CheckOrCreateData_ByConcurrent(5);
        // If any worker reported an exception, nothing is mounted, as in S6.
        if (caughtList.isEmpty()) r.MountAll();
        return r;
    }

    /**
     * The served copy of a repo file from the default data's web side, for byte comparison.
     */
    private static byte[] ServerBytes(String name) throws IOException {
        return Files.readAllBytes(new File(GameServer.DEFAULT_DATA_DIR, "web/" + REPO + name).toPath());
    }

    /**
     * Downloads of data files only; the .json hash lists are left out.
     */
    private Set<String> FileGets() {
        Set<String> set = new HashSet<>();
        for (GameServer.Request q : gameServer.getRequests())
            if (!q.path.endsWith(".json")) set.add(q.path);
        return set;
    }

    @Test
    public void resolveMountsThisAbisFilesFromTheCdnAndARerunFetchesNothing() throws IOException {
        HotSoResolver r = Resolve();
        // Only the armeabi-v7a libraries and the inf are checked and mounted; other ABIs'
        // directories are never created.
        Set<String> names = Set.of("lib~armeabi-v7a~libil2cpp.so", MAIN, INF);
        assertEquals(names, new HashSet<>(reportedList));
        for (String name : names)
            assertArrayEquals(name, ServerBytes(name), Files.readAllBytes(new File(r.GetMntDir(), name.replace('~', '/')).toPath()));
        // The short name "il2cpp" resolves to the mounted libil2cpp.so.
        assertTrue(new File(r.GetSoFilePathName_InMnt_ByShortFileName("il2cpp")).isFile());
        assertFalse(new File(r.GetMntDir(), "lib/arm64-v8a").exists());
        assertFalse(new File(r.GetMntDir(), "lib/x86_64").exists());
        // The total must equal 41 + 39 + 66 = 146 exactly, and the resolved count shown must match
        // it.
        assertEquals(41 + 39 + 66, r.getTotalByteCount(), 0);
        assertEquals(r.getTotalByteCount(), r.getPrettyShowResolvedByteCount(), 0);
        // A first resolve takes all three files from the CDN side.
        assertEquals(Set.of("/cdn/" + REPO + "lib~armeabi-v7a~libil2cpp.so", "/cdn/" + REPO + MAIN, "/cdn/" + REPO + INF), FileGets());
        assertEquals(3, resultList.get(0).iFetchedCount);

        r = Resolve(); // the next start: the stamps match, nothing is fetched
        assertEquals(Set.of(), FileGets());
        // The second run checks all 3 files and fetches 0.
        assertEquals(3, resultList.get(1).iCheckedCount);
        assertEquals(0, resultList.get(1).iFetchedCount);
        assertTrue(new File(r.GetSoFilePathName_InMnt_ByShortFileName("il2cpp")).isFile());
    }

    @Test
    public void aBadCdnCopyFallsBackToTheWebAndAFileMissingEverywhereFails() throws IOException {
        File data = DataFolders.Copy();
        // The CDN copy of libmain.so no longer matches its md5, and an entry for libnone.so,
        // served from neither side, is added first to the hash list.
        Files.write(new File(data, "cdn/" + REPO + MAIN).toPath(), "bad".getBytes());
        File hashFile = new File(data, "web/" + REPO + "check_data_hash.json");
        Files.writeString(hashFile.toPath(), Files.readString(hashFile.toPath()).replaceFirst("\\[",
                "[{\"pathname\":\"lib~armeabi-v7a~libnone.so\",\"md5\":\"0123456789abcdef0123456789abcdef\",\"size\":1},"));
        // The static server is pointed back at the default data in finally, so other tests are
        // unaffected.
        gameServer.setDataDir(data);
        HotSoResolver r;
        try {
            r = Resolve(); // the bad md5 is tried three times, 16 s apart
        } finally {
            gameServer.setDataDir(GameServer.DEFAULT_DATA_DIR);
        }
        // Only libnone.so fails, as a single network exception; libmain.so is fetched from /web
        // and stored with the right bytes.
        assertEquals(1, caughtList.size());
        assertTrue(caughtList.get(0) instanceof HotGoException_Net);
        assertEquals(1, resultList.get(0).iFailedCount);
        assertFalse(new File(r.Repo_GetClientDataRepoDir(), "lib~armeabi-v7a~libnone.so").exists());
        assertTrue(FileGets().contains("/web/" + REPO + MAIN));
        assertArrayEquals(ServerBytes(MAIN), Files.readAllBytes(new File(r.Repo_GetClientDataRepoDir(), MAIN).toPath()));
    }

    @Test
    public void initSdkGivesTheMountedDllInfoAndTheConfigSources() throws IOException {
        Resolve();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each field is itself a JSON string: DllInfoListJsonSrc is the mounted inf, the product
        // and channel sources carry their ids, and ExtJsonSrc is "{}".
        JsonObject o = JsonParser.parseString(main.LowSdk_InitSdk()).getAsJsonObject();
        assertEquals(JsonParser.parseString(new String(ServerBytes(INF), "UTF-8")), JsonParser.parseString(o.get("DllInfoListJsonSrc").getAsString()));
        assertEquals("kingdom", JsonParser.parseString(o.get("ProductJsonSrc").getAsString()).getAsJsonObject().get("LowSdkProductId").getAsString());
        assertEquals("uc", JsonParser.parseString(o.get("ChannelJsonSrc").getAsString()).getAsJsonObject().get("LowSdkChannelId").getAsString());
        assertEquals("{}", o.get("ExtJsonSrc").getAsString());
    }
}
