/*
 * Checks the file helpers on edge cases: reading UTF-8 text drops a leading byte-order mark but
 * keeps mixed line endings, copying or moving a file onto itself leaves its content intact, and
 * relative names are written and moved against the working directory.
 */
package com.telvetro.jean;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The resolver rests on these: it moves files into its mount dir and reads any_os_dll.inf. */
public class FileHelpersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textKeepsItsLineBreaks() throws Exception {
        File file = tmp.newFile("any_os_dll.inf");
        // The text starts with U+FEFF and mixes \n with \r\n; the expected result has no mark, and
        // every line break is still there.
        Files.write(file.toPath(), "\uFEFF{\n\"a\": 1,\r\n\"b\": 2\n}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\n\"a\": 1,\r\n\"b\": 2\n}", FileHelper.ReadAllText_Utf8(file));
    }

    @Test
    public void copyOrMoveOntoItselfKeepsTheFile() throws Exception {
        File file = tmp.newFile("a.so");
        FileHelper.WriteAllText_Utf8(file, "body");
        FsHelper.Copy(file, file, true);
        assertEquals("body", FileHelper.ReadAllText_Utf8(file));
        // "./a.so" names the same file under another spelling, so the move must see that source
        // and destination are one file and not lose the content.
        FsHelper.Move(file, new File(tmp.getRoot(), "./a.so"), true);
        assertEquals("body", FileHelper.ReadAllText_Utf8(file));
    }

    /** Bare names resolve against the working directory. */
    @Test
    public void bareNamesAreWrittenAndMoved() throws Exception {
        File src = new File("file-helpers-test.src");
        File dest = new File("file-helpers-test.dest");
        // The finally block deletes both names whichever step fails, so the working directory is
        // left with no stray files.
        try {
            FileHelper.WriteAllText_Utf8(src, "body");
            FsHelper.Move(src, dest, false);
            assertEquals("body", FileHelper.ReadAllText_Utf8(dest));
        } finally {
            src.delete();
            dest.delete();
        }
    }
}
