/*
 * Supplies the base class's config text and split files from the app's packaged assets instead of
 * the network. Both methods open an asset under the ReadFromStreamingAssets base path returned by
 * the resolver. Config text is read whole as UTF-8, and a split file is copied byte for byte into
 * the client data directory. Missing assets are not errors: config falls back to an empty array,
 * and the split file copy is simply skipped.
 */
package com.telvetro.hotgo;

import android.util.Log;

import com.telvetro.abrepo.AbRepoRemoteType;
import com.telvetro.jean.Do;
import com.telvetro.jean.StreamHelper;
import com.telvetro.jean.android.ApplicationHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class HotGoConfig_FromStreamingAssets extends HotGoConfigAbstract {
    private static final String TAG = "HotGoConfig";
    public HotGoConfig_FromStreamingAssets(HotGoResolverAbstract _resolver) {
        super(_resolver);
    }

    @Override
    public boolean IsMustHasSplitFile() {
        return false;
    }
    @Override
    public boolean HasPatchFile() {
        return false;
    }

    @Override
    void SyncLoadConfigFile(final String _strRepoMapNameWithExt, final Do.V1<String> _asyncWwwAction) {
        String strJsonText = null;
        String strConfigFilePathName = GetFilePathName(_strRepoMapNameWithExt);
        try(InputStream is = ApplicationHelper.getApp().getAssets().open(strConfigFilePathName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream()
        ) {
            StreamHelper.Write(is, baos);//字节流 ==> 字节数组
            strJsonText = new String(baos.toByteArray(), StandardCharsets.UTF_8);//字节数组 =编码=>字符流==>字节数组=解码=> 字符流
        } catch (IOException e) {
            Log.d(TAG, "Use \"[]\" in JsonArray for strConfigFilePathName: " + strConfigFilePathName);
            // "[]" parses to zero records, so a missing config asset leaves its table empty
            // instead of making LoadTable throw.
            strJsonText = "[]";//空Array
        }
        _asyncWwwAction.Do(strJsonText);
    }

    @Override
    void SyncCheckOrCreateSplitFile(String _strIndexedPath, Do.V1<CheckHashItem> _beforeLoadAction, Do.V1<CheckHashItem> _afterLoadAction, Do.V1<Integer> _reportAction) {
        CheckHashItem rec = CheckDataHashTable.get(_strIndexedPath);
        String strClientSplitFilePathName = getResolver().Repo_GetClientDataRepoDir() + "/" + rec.pathname;//文件完整路径
        File file = new File(strClientSplitFilePathName);

        String strRemoteSplitFilePathName = GetFilePathName(_strIndexedPath);

        // There is no hash check here, so every call copies the asset over the local file, and
        // both callbacks run whether or not the asset existed.
        _beforeLoadAction.Do(rec);
        // Resources open in order, so when the asset is missing the local file is never opened or
        // truncated.
        try(InputStream input = ApplicationHelper.getApp().getAssets().open(strRemoteSplitFilePathName);//源文件原材料
            FileOutputStream output = new FileOutputStream(file))//本文件目标复合路径
        {
            StreamHelper.Write(input, output);//IO操作
        } catch (IOException e) {
            Log.d(TAG, "SplitFile Not in Sa: " + strRemoteSplitFilePathName);
        }
        _afterLoadAction.Do(rec);
    }

    private String GetFilePathName(String _strConfigName) {
        return getResolver().Repo_GetRemoteRepoUrl(AbRepoRemoteType.ReadFromStreamingAssets) + "/" + _strConfigName;
    }
}
