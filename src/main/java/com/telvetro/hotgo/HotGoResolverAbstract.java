/*
 * SyncSetUp loads two configs, one from streaming assets and one from the web, and must run before
 * any method that reads them. CheckOrCreateData_ByConcurrent sums the sizes of the filtered web
 * rows, then lets several worker threads drain one shared queue, each row going through
 * SyncCheckOrCreate and a final md5 stamp check. Byte and time counters are atomic or volatile
 * fields written by the workers and read by the getters. Failures travel as HotGo exceptions, from
 * a fetch thread through FetchThreadGroup to the worker, and from there to the listener.
 */
package com.telvetro.hotgo;

import com.telvetro.abrepo.AbRepoRemoteType;
import com.telvetro.abrepo.AbRepoResolverHelper;
import com.telvetro.abrepo.IAbRepoInjection;
import com.telvetro.jean.Box;
import com.telvetro.jean.DateHelper;
import com.telvetro.jean.Do;
import com.telvetro.jean.ThreadHelper;
import com.telvetro.logger.L;
import com.telvetro.metafile.HashFileHelper;
import com.telvetro.support.ClubHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Resolves one subject's game data: the rows of the web repo's check_data_hash.json that pass
 * IsCheckHashFilter are made to exist in the client repo dir with their md5, taken from the APK's
 * assets when a copy with the same md5 is there, else fetched from the CDN, then the web.
 */
public abstract class HotGoResolverAbstract {
    private static final String TAG = "HotGoResolverAbstract";

    /**
     * ReportCurrentCheckHashItem and CatchHotGoException are called on worker threads and may run
     * concurrently; ReportCheckOrCreatePayloadResult runs once on the calling thread after all
     * workers are joined.
     */
    public interface IListener {
        void ReportUrlRetry(int currentTryCount);

        void ReportCurrentCheckHashItem(CheckHashItem checkHashItem);

        void ReportCheckOrCreatePayloadResult(CheckOrCreatePayloadResult checkOrCreatePayloadResult);

        void CatchHotGoException(Thread idleHotGoWorkThread, HotGoExceptionAbstract hgea);
    }

    /**
     * One instance is shared by all workers and changed only under its own lock; as each worker
     * stops at its first failure, iFailedCount never exceeds the worker count.
     */
    public static class CheckOrCreatePayloadResult {
        public int iCheckedCount; // rows that ended with their md5
        public int iFetchedCount; // of them, rows fetched from the CDN or the web
        public int iFailedCount;  // rows that ended in a HotGoException
    }

    private final String subject;
    private final ClubHelper.Type clubType;
    private final IAbRepoInjection injection;
    private final IListener listener;
    /**
     * Reported by getTotalByteCount only until the real sum is known.
     */
    private final float fEstimatedTotalByteCount;

    private HotGoConfig_FromStreamingAssets saConfig;
    private HotGoConfig webConfig;

    /**
     * -1 until the rows have been summed; volatile so a getter on another thread sees the sum once
     * it is set.
     */
    private volatile long lTotalByteCount = -1;
    private final AtomicLong lResolvedByteCount = new AtomicLong();
    /**
     * Sum of per-row download spans over all workers, so with parallel workers it can exceed wall
     * time: two 2000 ms downloads running at once add 4000.
     */
    private final AtomicLong lTotalDownloadSpms = new AtomicLong();

    public HotGoResolverAbstract(String subject, ClubHelper.Type clubType, IAbRepoInjection injection, IListener listener, float fEstimatedTotalByteCount) {
        this.subject = subject;
        this.clubType = clubType;
        this.injection = injection;
        this.listener = listener;
        this.fEstimatedTotalByteCount = fEstimatedTotalByteCount;
    }

    public String Repo_GetRemoteRepoUrl(AbRepoRemoteType type) {
        return AbRepoResolverHelper.GetRemoteRepoUrl(type, subject, injection);
    }

    public String Repo_GetClientDataRepoDir() {
        return AbRepoResolverHelper.GetClientDataRepoDir(clubType, subject, injection.getLowSdkDomainId());
    }

    /**
     * Asks the same helper as Repo_GetClientDataRepoDir, with subject + postfix as the subject
     * name.
     */
    public String Repo_GetClientDataRelatedDir(String postfix) {
        return AbRepoResolverHelper.GetClientDataRepoDir(clubType, subject + postfix, injection.getLowSdkDomainId());
    }

    /**
     * Both configs stay null until this runs, so it must precede every other call that reads them.
     */
    public void SyncSetUp() {
        saConfig = new HotGoConfig_FromStreamingAssets(this);
        saConfig.SyncSetUp();
        webConfig = new HotGoConfig(this);
        webConfig.SyncSetUp();
    }

    /**
     * A missing row is raised as a business error instead of being returned as null.
     */
    public CheckVarItem GetRepoCheckVarItem_FromWeb() {
        CheckVarItem rec = webConfig.CheckVarTable.get(subject);
        if (rec == null)
            throw new HotGoException_Biz("No check_variable row for subject: " + subject);
        return rec;
    }

    protected abstract boolean IsCheckHashFilter(CheckHashItem checkHashItem);

    /**
     * Order follows the web table's values() iteration; only rows the subclass's IsCheckHashFilter
     * accepts are kept.
     */
    public List<CheckHashItem> SelectCheckHashList_OfFilterOkPayload_InRepoConfig() {
        List<CheckHashItem> lst = new ArrayList<>();
        for (CheckHashItem rec : webConfig.CheckDataHashTable.values()) {
            if (IsCheckHashFilter(rec))
                lst.add(rec);
        }
        return lst;
    }

    /**
     * Returns when every worker has ended. A worker that meets a HotGoException hands it to
     * CatchHotGoException and takes no more rows.
     */
    public void CheckOrCreateData_ByConcurrent(int iConcurrentCount) {
        // The sum is taken before any work starts, so getTotalByteCount switches from the estimate
        // to the real total here: rows of 100 and 300 bytes give 400.
        List<CheckHashItem> lst = SelectCheckHashList_OfFilterOkPayload_InRepoConfig();
        long lTotal = 0;
        for (CheckHashItem rec : lst)
            lTotal += rec.size;
        lTotalByteCount = lTotal;

        // Rows are written under this dir, so it must exist first; mkdirs is harmless when it
        // already does.
        new File(Repo_GetClientDataRepoDir()).mkdirs();

        // poll is atomic, so each row is taken by exactly one worker.
        final ConcurrentLinkedQueue<CheckHashItem> queue = new ConcurrentLinkedQueue<>(lst);
        final CheckOrCreatePayloadResult result = new CheckOrCreatePayloadResult();
        List<Thread> lstThread = new ArrayList<>();
        // With iConcurrentCount of 0 no worker starts: no row is touched and an all-zero result is
        // reported.
        for (int i = 0; i < iConcurrentCount; ++i) {
            // Each worker has its own group, so an exception caught there belongs to that worker's
            // fetch only.
            final FetchThreadGroup group = new FetchThreadGroup("HotGo_Work-" + i);
            Thread thread = new Thread(group, new Runnable() { @Override public void run() {
                CheckHashItem rec;
                while ((rec = queue.poll()) != null) {
                    try {
                        boolean bFetched = SyncCheckOrCreate(rec, group);
                        synchronized (result) {
                            ++result.iCheckedCount;
                            if (bFetched)
                                ++result.iFetchedCount;
                        }
                        // Only rows that ended matched add to the resolved bytes; a failed row
                        // adds nothing.
                        lResolvedByteCount.addAndGet(rec.size);
                        listener.ReportCurrentCheckHashItem(rec);
                    } catch (HotGoExceptionAbstract ex) {
                        synchronized (result) {
                            ++result.iFailedCount;
                        }
                        listener.CatchHotGoException(Thread.currentThread(), ex);
                        // The worker stops at its first failure; rows it would have taken stay in
                        // the queue for the others, and once every worker has stopped, rows left
                        // there are not tried.
                        return;
                    }
                }
            }}, "Thread-HotGo_Work-" + i);
            thread.start();
            lstThread.add(thread);
        }
        for (Thread thread : lstThread)
            ThreadHelper.Join_ForSimple(thread);

        L.d(TAG, "CheckOrCreateData_ByConcurrent checked: " + result.iCheckedCount + ", fetched: " + result.iFetchedCount + ", failed: " + result.iFailedCount);
        // Reported only after the joins, so the counts are final.
        listener.ReportCheckOrCreatePayloadResult(result);
    }

    // Returns whether the row was fetched from the CDN or the web.
    private boolean SyncCheckOrCreate(CheckHashItem rec, FetchThreadGroup group) {
        File file = new File(Repo_GetClientDataRepoDir() + "/" + rec.pathname);
        try {
            // Streaming assets are tried only when the local file lacks the row's md5 and the
            // bundled row has that same md5, since a differing bundled copy could not pass the
            // final check.
            if (!IsStampMatched(file, rec)) {
                CheckHashItem saRec = saConfig.CheckDataHashTable.get(rec.pathname);
                if (saRec != null && rec.md5.equals(saRec.md5))
                    saConfig.SyncCheckOrCreateSplitFile(rec.pathname, NOTHING_ACTION, NOTHING_ACTION, null);
            }

            // Set only by the begin action, when webConfig starts a download for the row, and read
            // by the end action to time it; null afterwards means no download began.
            final Box.B1<Long> beginMsBox = new Box.B1<>();
            webConfig.SyncCheckOrCreateSplitFile(rec.pathname, new Do.V1<CheckHashItem>() { @Override public void Do(CheckHashItem _rec) {
                beginMsBox.content = DateHelper.getCurUtcMs();
            }}, new Do.V1<CheckHashItem>() { @Override public void Do(CheckHashItem _rec) {
                lTotalDownloadSpms.addAndGet(DateHelper.getCurUtcMs() - beginMsBox.content);
            }}, new Do.V1<Integer>() { @Override public void Do(Integer iTryCount) {
                listener.ReportUrlRetry(iTryCount);
            }});

            // Taking it also clears it, so the next row starts clean; a HotGo exception passes
            // unchanged, any other counts as a network failure.
            RuntimeException fetchEx = group.TakeCaught();
            if (fetchEx instanceof HotGoExceptionAbstract)
                throw fetchEx;
            if (fetchEx != null)
                throw new HotGoException_Net(fetchEx);
            // Whatever the source, the file on disk must end with the web row's md5.
            if (!IsStampMatched(file, rec))
                throw new HotGoException_File("Stamp not matched: " + rec.pathname + ", rec.md5: " + rec.md5);
            return beginMsBox.content != null;
        } catch (IOException ex) {
            throw new HotGoException_File(ex);
        } catch (HotGoExceptionAbstract ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new HotGoException_File(ex);
        }
    }

    /**
     * A null stamp counts as no match.
     */
    private static boolean IsStampMatched(File file, CheckHashItem rec) throws IOException {
        HashFileHelper.HashStamp stamp = HashFileHelper.Self().GetMetaStamp(file, file);
        return stamp != null && rec.md5.equals(stamp.md5);
    }

    /**
     * Shared no-op begin and end action for the streaming-assets copy, which is not timed.
     */
    private static final Do.V1<CheckHashItem> NOTHING_ACTION = new Do.V1<CheckHashItem>() { @Override public void Do(CheckHashItem rec) {
    }};

    /**
     * HttpClientHelper runs each fetch on a thread of its own, made by the worker and so in the
     * worker's group. An exception that HotGoConfig's ack action throws there (no bytes from the web,
     * or a bad md5 every time) ends that thread and is not seen by the joining worker; it lands here,
     * and the worker takes it after the fetch.
     */
    private static class FetchThreadGroup extends ThreadGroup {
        private RuntimeException caught;

        FetchThreadGroup(String name) {
            super(name);
        }

        /**
         * Only RuntimeExceptions are kept, and anything else goes to the default ThreadGroup
         * handling; a second one before TakeCaught replaces the first.
         */
        @Override public synchronized void uncaughtException(Thread t, Throwable e) {
            if (!(e instanceof RuntimeException)) {
                super.uncaughtException(t, e);
                return;
            }
            L.w(TAG, "Caught in " + t.getName() + ": " + e);
            caught = (RuntimeException) e;
        }

        /**
         * Reads and clears in one locked step, so a caught exception is handed to one row only.
         */
        synchronized RuntimeException TakeCaught() {
            RuntimeException e = caught;
            caught = null;
            return e;
        }
    }

    public float getTotalByteCount() {
        // A negative value means not yet summed and shows the estimate; after summing, even a real
        // total of 0 is returned.
        return lTotalByteCount < 0 ? fEstimatedTotalByteCount : lTotalByteCount;
    }

    public float getPrettyShowResolvedByteCount() {
        // Counts a whole row's size when the row ends, not partial download progress.
        return lResolvedByteCount.get();
    }

    public long getTotalDownloadSpms() {
        return lTotalDownloadSpms.get();
    }

    // Nothing in this version unzips or patches, so these two stay 0.
    public long getTotalUnzipSpms() {
        return 0;
    }

    public long getTotalPatchSpms() {
        return 0;
    }
}
