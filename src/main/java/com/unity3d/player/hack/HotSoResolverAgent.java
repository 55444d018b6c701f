/*
 * Routes hot-update lookups (build version, mount directory, so directory, so file paths) to
 * either HotSoResolver or HotSoHackTester. A boolean meta-data flag picks the target; it is read
 * once and cached in a static box. When the flag is set, HackTimeTestInit deletes the external
 * il2cpp cache directory and then copies the hacked metadata file and the native libraries for the
 * device architecture. Each getter calls IsHackTimeTest first, so whichever call comes first
 * triggers the single meta-data read.
 */
package com.unity3d.player.hack;

import com.telvetro.cupinfohelper.CupInfoHelper;
import com.telvetro.hotso.HotSoHackTester;
import com.telvetro.hotso.HotSoResolver;
import com.telvetro.jean.Box;
import com.telvetro.jean.android.MetaDataHelper;
import com.unity3d.player.UnityLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 对 HotSoResolver Hack测试 做一个调用代理
 * 只有 meta-data 里的 [HACK_TIME_TEST_FLAG] 为 true 时才会走 HotSoHackTester， 否则会直接代理到 HotSoResolver
 * */
public final class HotSoResolverAgent {

    private final static String HACK_TIME_TEST_FLAG = "HACK_TIME_TEST_FLAG";

    // 是否 Time_Test
    private static Box.B1<Boolean> hackTimeTestBox = null;


    /**
     * With the flag off nothing is deleted or copied. With it on, the cache directory is removed
     * before any hacked file is copied.
     */
    public static void HackTimeTestInit() {
        if(!IsHackTimeTest()) {
            UnityLogger.d("[HotSo]HackTimeTestInit() Bypassed OK.");
            return;
        }

        // 如果打开了 Hack测试，显示 1行 华丽的分割线
        UnityLogger.i("--------(HackTimeTest)");

        // 尝试删除外置存储目录下的 il2cppCache 目录，缓存文件
        HotSoHackTester.TryDeleteExternall2cppCacheDir();

        // 尝试复制 hack版本的 文件
        TryCopyAllHackedFile();
    }



    private static void TryCopyAllHackedFile() {
        // Paths are relative to the APK root. Only the il2cpp metadata file is listed here; the
        // libraries are handled per directory below.
        List<String> HackCodeFileList = new ArrayList<>();
        HackCodeFileList.add("assets/bin/Data/Managed/Metadata/global-metadata.dat");

        HotSoHackTester.CopyHackedFileList(HackCodeFileList);

// 尝试复制 hack版本的 so 库
        final String apk_cup_sub_lib_dir = "lib/" + CupInfoHelper.GetCupArchId();
        HotSoHackTester.CopyAllHackedFile_InSubDir(apk_cup_sub_lib_dir);
    }


    public static boolean IsHackTimeTest() {
        // A null box means the flag has not been read yet, which keeps "not read" apart from a
        // cached false. After the first call the stored value is reused for the rest of the
        // process.
        if (hackTimeTestBox == null) {
            hackTimeTestBox = new Box.B1<>(MetaDataHelper.GetBool(HACK_TIME_TEST_FLAG));
        }

        return hackTimeTestBox.content;
    }


    /** 【代理】 HackTime 获取 buildtime_version */
    public static String GetBuildtimeVersion() {
        // In normal mode the version comes from the repo-check item HotSoResolver fetched from the
        // web; in test mode it comes from HotSoHackTester.
        return !IsHackTimeTest() ?
                HotSoResolver.Self().GetRepoCheckVarItem_FromWeb().buildtime_version
                : HotSoHackTester.GetBuildtimeVersion();
    }


    /** 以 文件短名称为key，查找 文件路径名。 【代理】 HackTime 获取 文件路径名 */
    public static String GetSoFilePathName_InMnt_ByShortFileName(String fileShortName) {
        return !IsHackTimeTest() ?
                HotSoResolver.Self().GetSoFilePathName_InMnt_ByShortFileName(fileShortName)
                : HotSoHackTester.GetSoFilePathName_InMnt_ByShortFileName(fileShortName);
    }


    /** 【代理】 HackTime 获取 so文件 存放目录 */
    public static String GetSoDir_InMnt() {
        return !IsHackTimeTest() ?
                HotSoResolver.Self().GetSoDir_InMnt()
                : HotSoHackTester.GetSoDir_InMnt();
    }

    /** 【代理】 HackTime 获取 [挂载目录] */
    public static String GetMntDir() {
        return !IsHackTimeTest() ?
                HotSoResolver.Self().GetMntDir()
                : HotSoHackTester.GetMntDir();
    }

}
