/*
 * Checks HotSoResolverAgent's static path getters against the resolver built by HotSoResolver.New,
 * and the order in which MpfResultBitItor gives a string's bits.
 */
package com.unity3d.player.hack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telvetro.abrepo.IAbRepoInjection;
import com.telvetro.hotso.HotSoResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What Unity's native hooks ask of the hack package. */
@RunWith(RobolectricTestRunner.class)
public class HotSoResolverAgentTest {
    @Test
    public void withTheFlagFalseTheAgentGivesTheResolversMountPaths() {
        // The injection's domain id d1 shows up again as the /club/d1/ segment of the mount path
        // checked below.
        HotSoResolver.New(new IAbRepoInjection() {
            @Override public String getWebUrl() { return "http://127.0.0.1:18480/web"; }
            @Override public String getCdnUrl() { return "http://127.0.0.1:18480/cdn"; }
            @Override public String getLowSdkDomainId() { return "d1"; }
        }, null);
        String strMnt = HotSoResolver.Self().GetMntDir();
        assertTrue(strMnt, strMnt.endsWith("/club/d1/HotSo-mnt/repo/android"));
        assertEquals(strMnt, HotSoResolverAgent.GetMntDir());
        // The so dir is the mount dir plus /lib/armeabi-v7a, and a short name such as il2cpp
        // becomes lib + name + .so inside it.
        assertEquals(strMnt + "/lib/armeabi-v7a", HotSoResolverAgent.GetSoDir_InMnt());
        assertEquals(strMnt + "/lib/armeabi-v7a/libil2cpp.so", HotSoResolverAgent.GetSoFilePathName_InMnt_ByShortFileName("il2cpp"));
    }

    @Test
    public void mpfBitsComeLeastSignificantFirstWithAZeroByteAtTheEnd() {
        // 0x41 is 01000001, read lowest bit first as 10000010; the zero byte after it adds eight
        // 0s, 16 bits in all, and one more next() throws.
        MpfResultBitItor itor = new MpfResultBitItor("A"); // 0x41
        StringBuilder sb = new StringBuilder();
        while (itor.hasNext())
            sb.append(itor.next() ? '1' : '0');
        assertEquals("1000001000000000", sb.toString());
        assertThrows(RuntimeException.class, itor::next);
    }
}
