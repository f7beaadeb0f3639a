/*
 * Takes one snapshot of every live thread's stack and turns it into a text report. The header
 * gives the thread count and the wall-clock time. Three sections follow: the thread named
 * UnityMain, the Android main thread, and each thread in state BLOCKED. appendThread writes one
 * thread's name, id, state and frames for all three sections.
 */
package com.example.unitythreadstack;

import android.os.Looper;

import java.util.Map;

/**
 * Builds a text dump of the process's threads: a header, then the Unity main thread, the Android
 * main thread and every blocked thread, each with its stack.
 */
public final class EnhancedThreadSupervisor {
    private EnhancedThreadSupervisor() {}

    public static String generateThreadReport() {
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        StringBuilder out = new StringBuilder("Thread report: ").append(stacks.size())
                .append(" threads at ").append(System.currentTimeMillis()).append('\n');
        Thread unity = null;
        // If several threads are named UnityMain, the one the map yields last is reported.
        for (Thread t : stacks.keySet()) {
            if ("UnityMain".equals(t.getName())) unity = t;
        }
        out.append("\nUnity Main Thread (UnityMain):\n");
        if (unity == null) out.append("(no thread named UnityMain)\n");
        else appendThread(out, unity, stacks.get(unity));
        Thread main = Looper.getMainLooper().getThread();
        out.append("\nAndroid Main Thread:\n");
        // This stack is read again now rather than taken from the snapshot, so it can differ from
        // the other sections. A blocked main or UnityMain thread is listed a second time under
        // Blocked Threads.
        appendThread(out, main, main.getStackTrace());
        out.append("\nBlocked Threads:\n");
        for (Map.Entry<Thread, StackTraceElement[]> e : stacks.entrySet()) {
            if (e.getKey().getState() == Thread.State.BLOCKED) appendThread(out, e.getKey(), e.getValue());
        }
        return out.toString();
    }

    private static void appendThread(StringBuilder out, Thread t, StackTraceElement[] stack) {
        out.append('"').append(t.getName()).append("\" id=").append(t.getId())
                .append(" state=").append(t.getState()).append('\n');
        for (StackTraceElement e : stack) out.append("    at ").append(e).append('\n');
    }
}
