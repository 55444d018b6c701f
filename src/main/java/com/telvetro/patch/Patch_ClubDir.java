/*
 * Moves club data from an "_Internal"-suffixed directory to the plain root directory, for both the
 * internal and the external file locations. For each type, the old path is the root path plus
 * "_Internal". The move happens only when the old directory exists and the new one does not.
 */
package com.telvetro.patch;

import com.telvetro.jean.FsHelper;
import com.telvetro.logger.L;
import com.telvetro.support.ClubHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Patch_ClubDir {
    private static final String TAG = "Patch_ClubDir";
    public static void Do() {
        L.d(TAG, "Patch_ClubDir.Do()");
        List<ClubHelper.Type> types = Arrays.asList(
                ClubHelper.Type.INTERNAL_FILES,
                ClubHelper.Type.EXTERNAL_FILES
        );
        for (ClubHelper.Type type : types) {
            String dir = ClubHelper.GetClubRootDir(type);
            String dirpath_old = dir + "_Internal";
            String dirpath_new = dir;
            File dir_old = new File(dirpath_old);
            File dir_new = new File(dirpath_new);
            if (dir_old.exists() && !dir_new.exists()) {
                try {
                    L.w(TAG, "MoveClubdir: " + dirpath_old + " -> " + dirpath_new);
                    FsHelper.Move(dir_old, dir_new, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
