/*
 * Fetches the repository's JSON config files and individual split data files over HTTP for the
 * base class. Config text comes from the web repository URL. Each split file is checked against
 * the MD5 recorded in CheckDataHashTable. When the local copy is absent or stale, it is downloaded
 * first from the CDN, with the hash as a query string, and then from the web URL if the CDN gave
 * nothing. Each request is made blocking by joining the HTTP call, and a per-instance CDN failure
 * counter, shared by all split-file calls, turns the CDN path off once it reaches six.
 */
package com.telvetro.hotgo;

import android.util.Log;

import com.telvetro.abrepo.AbRepoRemoteType;
import com.telvetro.jean.Box;
import com.telvetro.jean.Do;
import com.telvetro.jean.FileHelper;
import com.telvetro.jean.HttpClientHelper;
import com.telvetro.jean.Md5Helper;
import com.telvetro.jean.ThreadHelper;
import com.telvetro.jean.exception.ParseMalformationException;
import com.telvetro.metafile.HashFileHelper;

import java.io.File;
import java.io.IOException;

class HotGoConfig extends HotGoConfigAbstract {
    private static final String TAG = "HotGoConfig";
    /**
     * The split file's MD5 from the hash table is substituted for %s and appended to the CDN URL.
     */
    private static final String Download_CdnPattern = "?hash=%s";
    /**
     * Counts CDN downloads that did not finish, across every call on this instance. It is never
     * reset, so after six failures every later split file goes straight to the web URL.
     */
    private int FailedTimesForUseCdn = 0;
    private static final int DISABLE_CDN_WHEN_FAILD_COUNT = 6;

    public HotGoConfig(HotGoResolverAbstract _resolver) {
        super(_resolver);
    }

    @Override
    public boolean IsMustHasSplitFile() {
        return true;
    }
    @Override
    public boolean HasPatchFile() {
        return true;
    }

    @Override
    void SyncLoadConfigFile(final String _strRepoMapName, final Do.V1<String> _asyncWwwAction) {
        final AbRepoRemoteType repoRuntimeType = GetRepoWebRuntimeType();//读取配置文件用
        // The URL is the web repository base, then "/", then the config file name, for example
        // base + "/check_data_hash.json".
        final String strUrl = getResolver().Repo_GetRemoteRepoUrl(repoRuntimeType) + "/" + _strRepoMapName;
        int RetryCount = GetLoadConfigFileRetryCount();
        long RetryIntervalMs = GetLoadConfigFileRetryIntervalMs();
        HttpClientHelper.ReqOption httpOpt = new HttpClientHelper.ReqOption();
        httpOpt.ChangeDisableProxyCache(false);
        httpOpt.ChangeRetryCount(RetryCount);
        httpOpt.ChangeTimeOutMs(RetryIntervalMs);
        // Blocks until the request completes. A null body throws HotGoException_Biz; otherwise the
        // text goes to the caller's parser.
        ThreadHelper.Join_ForSimple(HttpClientHelper.Get_Utf8(strUrl, new Do.V1<String>() {
            @Override
            public void Do(final String _www) {
                if(_www == null)
                    throw new HotGoException_Biz("RepoConfigAbstract.AsyncLoadMap.www == null, strUrl: " + strUrl);
                _asyncWwwAction.Do(_www);
            }
        }, httpOpt));
    }

    @Override
    void SyncCheckOrCreateSplitFile(final String _SplitFileId, final Do.V1<CheckHashItem> _beforePreLoadAction, final Do.V1<CheckHashItem> _afterPreLoadAction, final Do.V1<Integer> _reportAction) {
        try {
            // CheckDataHashTable is keyed by pathname, so SyncSetUp must have loaded
            // check_data_hash.json before this call can find the record.
            final CheckHashItem rec = CheckDataHashTable.get(_SplitFileId);
            final String strClientSplitFilePathName = getResolver().Repo_GetClientDataRepoDir()+ "/" + rec.pathname;
            final File file_ForClient = new File(strClientSplitFilePathName);//文件

            boolean bSupportCdn = IsSupportCdn();
            String strUrl_ForCdn = null;
            if(bSupportCdn){
                String strRemoteSplitFilePathName = getResolver().Repo_GetRemoteRepoUrl(GetRepoCdnRuntimeType()) + "/" + rec.pathname;
                strUrl_ForCdn = strRemoteSplitFilePathName + String.format(Download_CdnPattern, rec.md5);
            }

            // Unlike the CDN URL, the web URL carries no hash query.
            String strUrl_ForWeb = getResolver().Repo_GetRemoteRepoUrl(GetRepoWebRuntimeType()) + "/" + rec.pathname;//读取数据文件用

            // When the stored stamp's MD5 matches the table, the early return skips both callbacks
            // and any download.
            HashFileHelper.HashStamp localHash = HashFileHelper.Self().GetMetaStamp(file_ForClient, file_ForClient);
            if (localHash != null && rec.md5.equals(localHash.md5)){ //SplitFile was exists And localMD5 == strIndexedMD5
                return;
            }

            _beforePreLoadAction.Do(rec);
            final Box.B1<Boolean> loadFinishedBox = new Box.B1<>(false);

            // The CDN is tried only when a CDN URL was built and fewer than six CDN attempts have
            // failed so far on this instance.
            if (strUrl_ForCdn != null && FailedTimesForUseCdn < DISABLE_CDN_WHEN_FAILD_COUNT) {

                ThreadHelper.Join_ForSimple(HttpClientHelper.Get(strUrl_ForCdn, new Do.V1<byte[]>() {
                    @Override
                    public void Do(byte[] abyDownload) {
                        // A null body leaves loadFinishedBox false, which sends control to the web
                        // fallback below. A body whose MD5 differs from the table throws
                        // ParseMalformationException instead of being written.
                        if (abyDownload != null) {
                            try {
                                // validate download
                                String strMd5 = Md5Helper.md5(abyDownload);
                                if (!rec.md5.equals(strMd5))
                                    throw new ParseMalformationException(
                                            "CDN数据畸变： " + rec.pathname + ", rec.md5: " + rec.md5 + ", strMd5: " + strMd5 + ", abyDownload.Length: " + abyDownload.length
                                    );

                                FileHelper.WriteAllByte(file_ForClient, abyDownload);//cdn读取分块文件
                                loadFinishedBox.content = true;//局部变量:需要声明为final类型。内部类中可以直接调用外部类局部变量。
                            } catch (IOException e) {
                                throw new HotGoException_Net(e);
                            }
                        }
                    }
                }, new HttpClientHelper.ReqOption()
                        .ChangeTimeOutMs(GetLoadSplitFileRetryIntervalMs())//防止超时
                        .ChangeRetryCount(GetLoadSplitFileRetryCount()))//retry can help success
                );


                // Only an attempt that did not set the box counts as a failure. For example, the
                // sixth such failure raises the counter to 6 and logs an error, and the check
                // above then skips the CDN for every later file.
                if(!loadFinishedBox.content){//多次失败解决
                    ++FailedTimesForUseCdn;
                    Log.i(TAG, "FailedTimesForUseCdn: " + FailedTimesForUseCdn + ", strUrl_ForCdn: " +strUrl_ForCdn);
                    if(FailedTimesForUseCdn >= DISABLE_CDN_WHEN_FAILD_COUNT)
                        Log.e(TAG, "FailedTimesForUseCdn >= DISABLE_CDN_WHEN_FAILD_COUNT");
                }
            }

            // Runs when the CDN was skipped or its download did not finish.
            if (!loadFinishedBox.content) {
                if(strUrl_ForCdn != null) {
                    if(FailedTimesForUseCdn >= 3)
                        Log.i(TAG, "FailedTimesForUseCdn==>" + FailedTimesForUseCdn + ",  Load From Web===>" + strUrl_ForWeb);
                    else
                        Log.i(TAG, "Again Load From Web===>" + strUrl_ForWeb);
                }
                // Always true here, because GetRepoWebRuntimeType returns ReadFromWeb, so the web
                // request disables the proxy cache.
                boolean bIsFromWeb = GetRepoWebRuntimeType() == AbRepoRemoteType.ReadFromWeb;
                ThreadHelper.Join_ForSimple(HttpClientHelper.Get(strUrl_ForWeb, new Do.V1<byte[]>() {
                    @Override
                    public void Do(byte[] abyDownload) {
                        try {
                            // IsMustHasSplitFile returns true in this class, so a null body throws
                            // HotGoException_Net and an MD5 mismatch throws
                            // ParseMalformationException before anything is written.
                            if (IsMustHasSplitFile()) {
                                if (abyDownload == null)
                                    throw new HotGoException_Net("strUrl_ForWeb: " + strUrl_ForWeb);
                                String strMd5 = Md5Helper.md5(abyDownload);
                                if (!rec.md5.equals(strMd5))
                                    throw new ParseMalformationException(
                                            "Web数据畸变： " + rec.pathname + ", rec.md5: " + rec.md5
                                                    + ", strMd5: " + strMd5 + ", abyDownload.Length: " + abyDownload.length
                                    );
                                FileHelper.WriteAllByte(file_ForClient, abyDownload);
                            } else if (abyDownload != null) {
                                FileHelper.WriteAllByte(file_ForClient, abyDownload);
                            }
                        } catch (IOException e) {
                            throw new HotGoException_File(e);
                        }
                    }

                }, new HttpClientHelper.ReqOption()
                        .ChangeTimeOutMs(GetLoadSplitFileRetryIntervalMs())
                        .ChangeRetryCount(GetLoadSplitFileRetryCount())//retry can help success
                        .ChangeDisableProxyCache(bIsFromWeb)
                        .ChangeRetryWarningAction(new Do.V1<Integer>() {
                            // Each retry warning's count is forwarded unchanged to the caller's
                            // report callback.
                            @Override
                            public void Do(Integer _c) {
                                _reportAction.Do(_c);
                            }
                        })
                ));
            }

            // Reached after either download path. The meta stamp is then requested again for the
            // written file, this time with true.
            _afterPreLoadAction.Do(rec);
            HashFileHelper.Self().GetMetaStamp(file_ForClient, file_ForClient,true);
        } catch (IOException e) {
            throw new HotGoException_File(e);
        }
    }
    private AbRepoRemoteType GetRepoWebRuntimeType(){
        return AbRepoRemoteType.ReadFromWeb;
    }
    private AbRepoRemoteType GetRepoCdnRuntimeType(){
        return AbRepoRemoteType.ReadFromCdn;
    }
    private boolean IsSupportCdn(){
        return true;
    }
    private int GetLoadConfigFileRetryCount(){
        return -1;
    }
    private long GetLoadConfigFileRetryIntervalMs(){
        return -1L;
    }
    private int GetLoadSplitFileRetryCount(){
        return -1;
    }
    /**
     * Used as the timeout in milliseconds for both the CDN and the web split-file requests.
     */
    private long GetLoadSplitFileRetryIntervalMs(){
        return 16000;
    }
}
