/*
 * Installs a single process-wide uncaught-exception handler that logs each crash through L before
 * passing it on. Init creates the one instance lazily. The constructor saves the handler that was
 * already installed and then replaces it, so uncaughtException can log first and afterwards
 * delegate to the saved handler, or kill the process itself when none was saved.
 */
package com.telvetro.crashnought;

import android.util.Log;

import com.telvetro.logger.L;

public class CrashNought implements Thread.UncaughtExceptionHandler{
    private static final String LOGTAG = "CrashNought";
    private static CrashNought _Self;
    public static void Init(){
        if(_Self == null)
            _Self = new CrashNought();
    }
    private Thread.UncaughtExceptionHandler masterUncaughtExceptionHandler;

    private CrashNought(){
        L.i(LOGTAG, "CrashNought() ");
        masterUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Logs an error when the saved handler's class is not the platform's kill-application
        // handler, meaning some other handler was installed before this one.
        if(!masterUncaughtExceptionHandler.getClass().getName().equals("com.android.internal.os.RuntimeInit$KillApplicationHandler")){
            L.e(LOGTAG,
                "CrashNought应该是第一个UncaughtExceptionHandler。this.masterUncaughtExceptionHandler.getClass().getName(): "
                +masterUncaughtExceptionHandler.getClass().getName());
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex){
        HandleException(ex);
        // only pass it if it's non-null
        if (this.masterUncaughtExceptionHandler != null) {
            this.masterUncaughtExceptionHandler.uncaughtException(thread, ex);
        }else{
            // sleep to allow us to catch up
            try {
                // With no handler to delegate to, waits three seconds, then kills the process and
                // exits with status 1.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e(LOGTAG, "error : ", e);
            }
            // now kill the app
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }
    private void HandleException(Throwable _ex){
        L.xf(LOGTAG, _ex, BuildConfig.DEBUG);
    }
}
