/*
 * Runs one file-writing job on a background thread under a deadline and makes its output appear in
 * one step. The job writes to its own temp file, and the temp file is renamed onto the target only
 * if the deadline has not expired the job first. The waiting thread calls expire() and the worker
 * calls call(), and they coordinate through publicationState. Because both move the state away
 * from OPEN with compareAndSet, only one of them can win. run shuts the executor down after its
 * single job, whatever the outcome.
 */
package com.fenrezo.utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class CaptureDeadline {
    interface FileWork {
        void write(File destination) throws Exception;
    }

    interface Awaiter {
        void await(Future<Void> future, long timeoutMs)
                throws InterruptedException, ExecutionException, TimeoutException;
    }

    interface Publisher {
        void publish(File source, File destination) throws Exception;
    }

    enum Outcome {
        COMPLETED,
        TIMED_OUT,
        FAILED,
        INTERRUPTED,
    }

    static final class Result {
        final Outcome outcome;
        final Throwable error;

        Result(Outcome outcome, Throwable error) {
            this.outcome = outcome;
            this.error = error;
        }
    }

    /**
     * The state moves either OPEN to EXPIRED, or OPEN to PUBLISHING to PUBLISHED. call() sets only
     * the publishing states and expire() sets only EXPIRED. TEMP_SEQUENCE is static, so every job
     * in the process draws a distinct number from it.
     */
    static final class AtomicFileJob implements Callable<Void> {
        private static final int OPEN = 0;
        private static final int EXPIRED = 1;
        private static final int PUBLISHING = 2;
        private static final int PUBLISHED = 3;
        private static final AtomicLong TEMP_SEQUENCE = new AtomicLong();

        private final File finalFile;
        private final File tempFile;
        private final FileWork work;
        private final Publisher publisher;
        private final AtomicInteger publicationState = new AtomicInteger(OPEN);

        AtomicFileJob(File finalFile, FileWork work, Publisher publisher) {
            this.finalFile = finalFile;
            // The temp file sits beside the target, e.g. "trace.txt" gets "trace.txt.1.tmp", so the
            // rename stays within one directory. Each job has its own, so a timed-out job still
            // running never touches the temp file of a later job for the same target.
            this.tempFile = new File(finalFile.getPath() + "." + TEMP_SEQUENCE.incrementAndGet() + ".tmp");
            this.work = work;
            this.publisher = publisher;
        }

        /**
         * Uses publishByRename as the publishing step.
         */
        AtomicFileJob(File finalFile, FileWork work) {
            this(finalFile, work, CaptureDeadline::publishByRename);
        }

        @Override
        public Void call() throws Exception {
            try {
                // The sequence starts again at 1 in each process, so a temp file with this name
                // may be left over from an earlier run.
                deleteIfPresent(tempFile);
                work.write(tempFile);
                // The work can return without writing anything; treating that as a failure stops
                // the job from renaming a file that does not exist.
                if (!tempFile.isFile()) {
                    throw new IOException("Stack capture did not create its temp file");
                }
                // Publish only if the deadline has not expired the job first.
                if (publicationState.compareAndSet(OPEN, PUBLISHING)) {
                    publisher.publish(tempFile, finalFile);
                    // If the deadline passes while the state is PUBLISHING, expire() changes
                    // nothing. The rename then goes ahead even though run reports TIMED_OUT.
                    publicationState.set(PUBLISHED);
                    return null;
                }
            } catch (Throwable error) {
                deleteIfPresent(tempFile);
                throw error;
            }

            // This line is reached only when expire() won the race, so the finished output is
            // thrown away instead of published.
            deleteIfPresent(tempFile);
            return null;
        }

        void expire() {
            publicationState.compareAndSet(OPEN, EXPIRED);
        }

        File tempFile() {
            return tempFile;
        }
    }

    /**
     * The thread is a daemon, so a capture that hangs does not keep the JVM alive. Each call makes
     * its own executor, which the overload below shuts down.
     */
    static Result run(AtomicFileJob job, long timeoutMs) {
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "anr-stack-capture");
            thread.setDaemon(true);
            return thread;
        });
        return run(executor, job, timeoutMs);
    }

    static Result run(ExecutorService executor, AtomicFileJob job, long timeoutMs) {
        return run(
                executor,
                job,
                timeoutMs,
                (future, timeout) -> future.get(timeout, TimeUnit.MILLISECONDS)
        );
    }

    /**
     * The Awaiter decides how to wait. The default overload waits with Future.get and a timeout in
     * milliseconds.
     */
    static Result run(ExecutorService executor, AtomicFileJob job, long timeoutMs, Awaiter awaiter) {
        Future<Void> future = executor.submit(job);
        try {
            awaiter.await(future, timeoutMs);
            return new Result(Outcome.COMPLETED, null);
        } catch (TimeoutException e) {
            // The job is expired before it is cancelled. A worker that ignores the interrupt and
            // finishes writing then loses the compareAndSet and deletes its temp file instead of
            // publishing it.
            job.expire();
            future.cancel(true);
            return new Result(Outcome.TIMED_OUT, null);
        } catch (InterruptedException e) {
            job.expire();
            future.cancel(true);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for the caller to see.
            Thread.currentThread().interrupt();
            return new Result(Outcome.INTERRUPTED, e);
        } catch (ExecutionException e) {
            job.expire();
            // The job's own exception is unwrapped, so an IOException thrown by publishByRename is
            // reported as itself.
            return new Result(Outcome.FAILED, e.getCause() != null ? e.getCause() : e);
        } finally {
            // This runs for executors passed in by the caller too, so an executor cannot be reused
            // after run returns.
            executor.shutdownNow();
        }
    }

    /**
     * How File.renameTo behaves when the target already exists depends on the platform, so the
     * target is deleted first. If the rename then fails, the source file stays where it is and an
     * IOException is thrown.
     */
    private static void publishByRename(File source, File destination) throws IOException {
        deleteIfPresent(destination);
        if (!source.renameTo(destination)) {
            throw new IOException("Could not publish stack capture: " + destination.getAbsolutePath());
        }
    }

    /**
     * If the file cannot be deleted now, it is marked to be deleted when the JVM exits normally.
     */
    private static void deleteIfPresent(File file) {
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
