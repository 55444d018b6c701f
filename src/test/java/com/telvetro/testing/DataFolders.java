/*
 * Copies GameServer's default data folder into a new temp directory, so a test can change files in
 * the copy and leave the shared folder as it is.
 */
package com.telvetro.testing;

import com.telvetro.stubs.GameServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Copies of the game-server stand-in's data folder, for a test to change one file of. */
public class DataFolders {
    public static File Copy() throws IOException {
        Path src = GameServer.DEFAULT_DATA_DIR.toPath();
        Path dst = Files.createTempDirectory("gamedata");
        try (Stream<Path> paths = Files.walk(src)) {
            // Files.walk gives each folder before its contents, so folders exist before files land
            // in them; the root itself maps to dst.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dst.toFile();
    }
}
