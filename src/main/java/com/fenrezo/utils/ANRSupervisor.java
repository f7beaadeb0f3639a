/*
 * Detects main-thread hangs with a single background thread that repeatedly sleeps, posts a probe
 * callback to the main looper, and waits up to the detection threshold for it to run. If the probe
 * does not run and no stop was requested, it writes an empty marker file into a directory under
 * the app's files dir, optionally writes a thread-stack side file, then either relaunches the app
 * (auto restart on and app in foreground) or kills the process. A static singleton built by
 * create() holds the executor and runnable, and start, stop and setCollectStack act on it, so
 * create must be called first. Two flags coordinate start: a stop-request flag and a loop-finished
 * flag, which together decide whether start submits a new loop or only resumes the running one.
 */
package com.fenrezo.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.example.unitythreadstack.EnhancedThreadSupervisor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ANRSupervisor {
    /**
     * Shared java.util.logging logger that Log writes every message to at INFO level.
     */
    public static Logger logger = Logger.getLogger("ANR");
    private ExecutorService mExecutor;
    /**
     * Final, so the static start, stop and setCollectStack always reach the same runnable for the
     * singleton's lifetime.
     */
    public final ANRSupervisorRunnable mSupervisorRunnable;
    private boolean autoAppRestart;

    // Wall-clock cap on the freeze-moment stack capture - we do not get a do-over if this
    // blows, the process is going down.
    private static final long STACK_CAPTURE_DEADLINE_MS = 500L;
    /**
     * Cap on the report characters kept in the stack file; a longer report is cut to this prefix
     * and flagged as truncated in the header.
     */
    private static final int MAX_STACK_CHARS = 16384;
    public static final String STACK_FILE_SUFFIX = ".stack";
    /**
     * Appended to the app's private files directory; the leading and trailing slashes make it a
     * subdirectory path ending in a separator.
     */
    private static final String mReportPath = "/ANRTombFileReportsPath/";
    static ANRSupervisor instance;
    /**
     * Builds the report directory path and creates it on first use. A failed mkdirs is only logged
     * and the path is still returned, so callers check existence themselves, as
     * createWatchDogTombFile does.
     */
    public static String getGraveyardPath(Context context)
    {
        String graveyardPath = context.getFilesDir().getPath() + mReportPath;

        File dir = new File(graveyardPath);
        if (!dir.exists())
        {
            boolean created = dir.mkdirs();
            if(created)
            {
                Log("Graveyard path created successfully: " + graveyardPath);
            }
            else
            {
                Log("Failed to create graveyard path: " + graveyardPath);
            }
        }
        return graveyardPath;
    }
    public static void Log(String message)
    {
        logger.log(Level.INFO, "com.fenrezo.utils [ANR] " + message);
    }

    /**
     * A single-thread executor means at most one supervision loop runs at a time, and any further
     * submission waits behind it.
     */
    public ANRSupervisor(Looper looper, int detectionThresholdMs, int checkIntervalMs, boolean autoAppRestart, boolean collectStack, Context context) {

        mExecutor =  Executors.newSingleThreadExecutor();
        mSupervisorRunnable = new ANRSupervisorRunnable(looper, detectionThresholdMs, checkIntervalMs, autoAppRestart, collectStack, context);
        this.autoAppRestart = autoAppRestart;
    }

    /**
     * Only the first call takes effect; later calls with other thresholds or flags are silently
     * ignored. The watchdog always probes the main looper.
     */
    public static void create(int detectionThresholdMs, int checkIntervalMs, boolean autoAppRestart, boolean collectStack, Context context) {
        if (instance == null) {
            instance = new ANRSupervisor(Looper.getMainLooper(), detectionThresholdMs, checkIntervalMs, autoAppRestart, collectStack, context);
            Log("WatchDog created, stack capture (boot value): " + collectStack);
        }
    }

    // Live-apply the WatchDog stack-capture flag. No-op if the supervisor hasn't been created
    // yet (callers must create() first).
    public static synchronized void setCollectStack(boolean collectStack)
    {
        ANRSupervisor supervisor = instance;
        if (supervisor == null) {
            Log("WatchDog stack capture not updated: supervisor does not exist");
            return;
        }
        supervisor.mSupervisorRunnable.setCollectStack(collectStack);
    }

    /**
     * Locks on the runnable so the loop-finished check and the resume or submit happen as one
     * step. isStopped reports whether the loop has exited, not whether a stop was requested. If
     * the loop has exited, the activity is stored and a new run is submitted. Otherwise clearing
     * the stop request is enough, so a start that follows a stop before the loop notices keeps the
     * existing loop alive.
     */
    public static synchronized void start(Activity activity) {
        ANRSupervisorRunnable supervisorRunnable = instance.mSupervisorRunnable;
        synchronized (supervisorRunnable) {
            if (instance.mSupervisorRunnable.isStopped()) {
                instance.mSupervisorRunnable.setUnityActivity(activity);
                instance.mSupervisorRunnable.resume();
                instance.mExecutor.execute(instance.mSupervisorRunnable);
            } else {
                instance.mSupervisorRunnable.resume();
            }
        }
    }

    /**
     * Only requests a stop; the loop exits after its current sleep and probe, when checkStopped
     * sees the flag.
     */
    public static synchronized void stop() {
        instance.mSupervisorRunnable.stop();
    }

    /**
     * Test helper: one second later the main thread enters doVeryLongCalculations and stays
     * blocked, which should trip the watchdog.
     */
    public static synchronized void generateANROnMainThreadTEST() {
        Log("ANR Fault injection test - generating a long operation");
        new Handler(Looper.getMainLooper()).postDelayed(ANRSupervisor::doVeryLongCalculations, 1000);
    }

    /**
     * Counts until the long overflows to negative, about 2^63 increments, so the calling thread
     * stays busy for an effectively unbounded time.
     */
    public static void doVeryLongCalculations()
    {
        long count = 0;
        while(count>=0)
        {
            count += 1;
        }
    }

    /**
     * The supervision loop. State shared with main-thread callers is guarded by this object's
     * monitor, except collectStack, which is volatile.
     */
    static class ANRSupervisorRunnable implements Runnable {
        private final int mDetectionThresholdMs;
        private final int mCheckIntervalMs;
        private final Handler mHandler;
        /**
         * Starts true so the first start() submits the loop; run sets it false on entry and true
         * on exit.
         */
        private boolean mStopCompleted= true;
        private boolean mStopped;
        private Activity unityActivity;
        private final Context context;
        private final boolean autoAppRestart;
        /**
         * Volatile, so a change made by setCollectStack on another thread is seen at the next hang
         * without locking.
         */
        private volatile boolean collectStack;

        public ANRSupervisorRunnable(Looper looper,
                                     int detectionThresholdMs,
                                     int checkIntervalMs,
                                     boolean autoAppRestart,
                                     boolean collectStack,
                                     Context context) {
            mHandler = new Handler(looper);
            mDetectionThresholdMs = detectionThresholdMs;
            mCheckIntervalMs = checkIntervalMs;
            this.autoAppRestart = autoAppRestart;
            this.collectStack = collectStack;
            this.context = context;
        }
        void setCollectStack(boolean enabled)
        {
            boolean previous = collectStack;
            collectStack = enabled;
            Log("WatchDog stack capture set to " + enabled + " (was " + previous + ")");
        }
        public void setUnityActivity(Activity activity)
        {
            this.unityActivity = activity;
        }
        @Override
        public void run() {
            // Each iteration sleeps for the check interval, then probes. Example: with an interval
            // of 1000 and a threshold of 5000, a hang that begins right after a successful probe
            // is reported about 6 s later.
            mStopCompleted = false;
            while (!Thread.interrupted()) {
                try {
                    Thread.sleep(mCheckIntervalMs);
                    checkForANR();
                    checkStopped();
                } catch (InterruptedException e) {
                    Log("Interruption caught.");
                    break;
                }
            }
            mStopCompleted = true;
            Log("Supervision stopped");
        }

        private void checkForANR() throws InterruptedException {
            // A fresh callback per probe, so a late run of an earlier probe cannot mark this one
            // as answered.
            ANRSupervisorCallback supervisorCallback = new ANRSupervisorCallback();
            boolean called;
            boolean appInForeground;
            // Posting while holding the callback's monitor means its synchronized run cannot set
            // the flag and notify before wait begins. Wait releases the lock, so that notify wakes
            // it. Wait can also return on timeout or spuriously, so isCalled makes the decision.
            synchronized (supervisorCallback) {
                mHandler.post(supervisorCallback);
                supervisorCallback.wait(mDetectionThresholdMs);
                called = supervisorCallback.isCalled();
            }
            // The main thread did not run the callback within the threshold
            if (!called && !mStopped) {
                appInForeground = isAppInForeground(unityActivity);
                String place = appInForeground ? "Foreground" : "Background";
                // Restart is chosen only when auto restart is enabled and the app is in the
                // foreground; every other case kills. The tomb file is written first, before the
                // process goes away.
                String action = (autoAppRestart && appInForeground) ? "Restart" : "Kill";
                createWatchDogTombFile(place, action);
                if (autoAppRestart && appInForeground) {
                    Log("Restart Command triggered from WD (" + place + ")");
                    restartApp(unityActivity);
                }
                else {
                    Log("Killing Command triggered from WD (" + place + ")");
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }
        }
        /**
         * Finds this package's entry among running processes and returns true only if its
         * importance is foreground. A missing service, list or entry gives false. It reads the
         * activity stored by start.
         */
        private static boolean isAppInForeground(Activity activity) {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        if (process.processName.equals(activity.getPackageName())) {
                            return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                        }
                    }
                }
            }
            return false;
        }

        private void createWatchDogTombFile(String place, String action)
        {
            final File directory = new File(getGraveyardPath(context));
            if (!directory.exists()) {
                boolean created = directory.mkdirs();
                if (!created) {
                    Log("Failed to create directory for tomb file.");
                    return;
                }
            }
            // Example: a foreground hang with restart at 12345678 ms gives
            // ANR_Foreground_Restart_Time-12345.ktombstone, since the time is whole epoch seconds.
            final String deadManName = "ANR_" + place + "_" + action + "_Time-" + (System.currentTimeMillis() / 1000) + ".ktombstone";
            final File tombFile = new File(directory, deadManName);
            try {
                // The file is created empty, and its name carries the data. If a file with that
                // name already exists, for two hangs in the same second, createNewFile returns
                // false and nothing is logged.
                boolean fileCreated = tombFile.createNewFile();
                if (fileCreated) {
                    Log("WatchDog Tomb file Created: " + tombFile.getAbsolutePath());
                }
            } catch (IOException e) {
                Log("Error creating WatchDog Tomb file: " + e.getMessage());
            }

            // The marker file is written either way; only the stack side file depends on this
            // flag.
            if (!collectStack) {
                Log("WatchDog stack capture is off, no " + STACK_FILE_SUFFIX + " file written");
                return;
            }
            // The capture and write run through CaptureDeadline with a 500 ms budget, and the
            // outcome and any error are only logged. The outer catch keeps any failure here from
            // preventing the kill or restart that follows.
            try {
                final File stackFile = new File(directory, deadManName + STACK_FILE_SUFFIX);
                CaptureDeadline.Result result =
                        CaptureDeadline.run(
                                new CaptureDeadline.AtomicFileJob(
                                        stackFile,
                                        destination -> captureAndWriteStackFile(destination)),
                                STACK_CAPTURE_DEADLINE_MS);
                Log("WatchDog stack capture outcome: " + result.outcome
                        + " deadline_ms=" + STACK_CAPTURE_DEADLINE_MS
                        + (result.error == null ? "" : " error=" + result.error));
            } catch (Throwable t) {
                Log("WatchDog stack side-file failed: " + t);
            }
        }

        /**
         * Times the report capture, then reorders the report and adds a one-line header with
         * timing, length and truncation flag. It logs a short head and then writes the file. A
         * null or empty report writes no file.
         */
        private static void captureAndWriteStackFile(File out) throws IOException {
            final long t0 = System.currentTimeMillis();
            String report = captureThreadReport();
            final long captureMs = System.currentTimeMillis() - t0;

            if (report == null || report.isEmpty()) {
                Log("WatchDog stack capture produced nothing after " + captureMs + " ms");
                return;
            }

            report = reorderSections(report);

            final int reportChars = report.length();
            // Truncation applies after reordering. Example: a 20000-char report keeps its first
            // 16384 chars, and the header says report_chars=20000 truncated=true.
            final boolean truncated = reportChars > MAX_STACK_CHARS;
            String body = "capture_ms=" + captureMs
                    + " report_chars=" + reportChars
                    + " truncated=" + truncated + "\n"
                    + (truncated ? report.substring(0, MAX_STACK_CHARS) : report);

            Log("WatchDog stack captured: capture_ms=" + captureMs
                    + " report_chars=" + reportChars + " truncated=" + truncated);
            // Logs the head of the full reordered report, not of the truncated body.
            logReportHead(report);
            writeStackFile(out, body);
        }

        /**
         * When the markers appear in the order Unity, Android, Blocked, the report becomes the
         * Android section, then the Blocked section, then the Unity section, then whatever
         * preceded the Unity marker. Example: "H U.. A.. B.." becomes "A.. B.. U.. H". If any
         * marker is missing, out of order, or an error occurs, the report is returned unchanged.
         */
        private static String reorderSections(String report) {
            try {
                final String unityMarker = "Unity Main Thread";
                final String androidMarker = "Android Main Thread";
                final String blockedMarker = "Blocked Threads:";
                final int blockedIndex = report.indexOf(blockedMarker);
                final int unityIndex = report.indexOf(unityMarker);
                final int androidIndex = report.indexOf(androidMarker);

                if (!(unityIndex >= 0 && androidIndex >= 0 && blockedIndex >= 0
                        && unityIndex < androidIndex && androidIndex < blockedIndex)) {
                    return report;
                }

                final String head     = report.substring(0, unityIndex);
                final String unitySec = report.substring(unityIndex, androidIndex);
                final String androidSec = report.substring(androidIndex, blockedIndex);
                final String blockedSec = report.substring(blockedIndex);
                return androidSec + blockedSec + unitySec + head;
            } catch (Throwable t) {
                Log("WatchDog stack reorder failed: " + t);
                return report;
            }
        }

        /**
         * Writes UTF-8 bytes, flushes, and syncs the file descriptor to storage before closing in
         * finally. Any existing file at this path is overwritten.
         */
        private static void writeStackFile(File out, String body) throws IOException {
            FileOutputStream fos = null;
            try {
                byte[] bytes = body.getBytes("UTF-8");
                fos = new FileOutputStream(out);
                fos.write(bytes);
                fos.flush();
                fos.getFD().sync();
                Log("WatchDog stack file written: " + bytes.length + " bytes -> " + out.getAbsolutePath());
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }

        /**
         * Any throwable from the generator becomes an empty string, which the caller treats as
         * nothing captured.
         */
        private static String captureThreadReport() {
            try {
                return EnhancedThreadSupervisor.generateThreadReport();
            } catch (Throwable t) {
                Log("WatchDog stack capture failed: " + t);
                return "";
            }
        }

        /**
         * Joins at most the first 12 lines, each trimmed, with " || " into a single log message.
         */
        private static void logReportHead(String report)
        {
            try {
                final String[] lines = report.split("\n");
                final StringBuilder head = new StringBuilder("WatchDog stack head:");
                for (int i = 0; i < lines.length && i < 12; i++)
                {
                    head.append(" || ").append(lines[i].trim());
                }
                Log(head.toString());
            }
            catch (Throwable t){
                Log("WatchDog stack head log failed: " + t);
            }
        }

        /**
         * Starts the package's launch intent as a new task that clears the old one, finishes the
         * activity, then kills this process. Without a launch intent nothing happens, and the loop
         * keeps running. Any exception, including a failed cast to Activity, is logged and no kill
         * follows.
         */
        private static void restartApp(Context context) {
            try {
                String packageName = context.getPackageName();
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                    ((Activity) context).finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } catch (Exception e) {
                Log("Error restarting app: " + e.getMessage());
            }
        }
        /**
         * Turns a stop request into an InterruptedException, so the catch in run ends the loop.
         */
        private synchronized void checkStopped() throws InterruptedException {
            if (mStopped) {
                throw new InterruptedException();
            }
        }
        synchronized void stop() {
            mStopped = true;
        }
        synchronized void resume() {
            mStopped = false;
        }
        /**
         * Reports whether the loop thread has finished, which differs from the mStopped request
         * flag.
         */
        synchronized boolean isStopped() {
            return mStopCompleted;
        }

    }
    /**
     * One-shot flag set when the main thread runs the probe. The methods are synchronized so the
     * watchdog's wait and isCalled see the flag, and notifyAll wakes the waiting watchdog.
     */
    static class ANRSupervisorCallback implements Runnable {
        private boolean mCalled;
        public ANRSupervisorCallback() {

        }
        @Override
        public synchronized void run() {
            mCalled = true;
            notifyAll();
        }
        synchronized boolean isCalled() {
            return mCalled;
        }
    }
}
