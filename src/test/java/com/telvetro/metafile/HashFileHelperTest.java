/*
 * GetMetaStamp(data, data) hashes the data file and keeps the md5 in a "lib.so.hash" sidecar
 * beside it. While the file is unchanged, later calls return what the sidecar holds without
 * reading the file again. The md5 is computed again when the force flag is true, when the sidecar
 * cannot be parsed, or when the file's content changes.
 */
package com.telvetro.metafile;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The md5 stamp kept in a ".hash" sidecar beside a data file. */
@RunWith(RobolectricTestRunner.class)
public class HashFileHelperTest {
    /**
     * The stamp this test expects for the text "hello".
     */
    private static final String MD5_HELLO = "5d41402abc4b2a76b9719d911017c592";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static void Write(File file, String strText) throws Exception {
        Files.write(file.toPath(), strText.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void stampReusedWhileUnchangedRebuiltOnChangeOrRequest() throws Exception {
        HashFileHelper helper = HashFileHelper.Self();
        File data = new File(tmp.getRoot(), "lib.so");
        File sidecar = new File(tmp.getRoot(), "lib.so.hash");
        // A data file that does not exist gives null, and no sidecar is created for it.
        assertNull(helper.GetMetaStamp(data, data));
        assertFalse(sidecar.exists());

        Write(data, "hello");
        assertEquals(MD5_HELLO, helper.GetMetaStamp(data, data).md5);
        // an unchanged file is not read again: a marked sidecar comes back as it is
        Write(sidecar, new String(Files.readAllBytes(sidecar.toPath()), StandardCharsets.UTF_8).replace(MD5_HELLO, "kept"));
        assertEquals("kept", helper.GetMetaStamp(data, data).md5);
        // The third argument forces a fresh hash, and the sidecar is rewritten with it.
        assertEquals(MD5_HELLO, helper.GetMetaStamp(data, data, true).md5);
        assertTrue(Files.readString(sidecar.toPath()).contains(MD5_HELLO));

        // A sidecar that does not parse is ignored, and the md5 is computed again.
        Write(sidecar, "{");
        assertEquals(MD5_HELLO, helper.GetMetaStamp(data, data).md5);

        // New content must give a new md5 even though a sidecar exists.
        Write(data, "hello, world");
        assertEquals("e4d7f1b4ed2e42d15898f4b27b019da4", helper.GetMetaStamp(data, data).md5);
    }
}
