/*
 * Watches whether an activity's rendered output keeps changing by reading small pixel patches on a
 * repeating timer on the main thread. ensureResolved picks one capture source (the whole window, a
 * TextureView or a SurfaceView) and sizes it. The sampler loop then calls sampleOnce, which walks
 * a 5x5 grid of points across that source and reads the centre pixel of each 8x8 patch. onSample
 * compares that pixel with the last one from the same cell and records when a change was seen.
 * Callers start and stop the loop and poll the getters for status, timing and the last error.
 */
package com.galnero.freeze;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public final class FreezeProbe {

    /**
     * NONE means no capture source is resolved, so the sampler keeps retrying resolution and takes
     * no samples.
     */
    public enum SourceKind { NONE, SURFACE_VIEW, TEXTURE_VIEW, WINDOW }

    // 궁지할 그리드/타이밍 (원본 정책 유지)
    private static final int GRID = 5;      // 5x5
    /**
     * Edge length in pixels of each patch that is copied; only its centre pixel, (4,4), is read.
     */
    private static final int SAMPLE_SIZE = 8;      // 8x8
    /**
     * Lower bound that start() applies to the requested interval, so start(10) runs every 50 ms.
     */
    private static final int MIN_INTERVAL_MS = 50;

    private final Activity activity;
    /**
     * Every sampler run, resolution step and PixelCopy callback is posted to this main-looper
     * handler, so they never run at the same time.
     */
    private final Handler main;

    // PixelCopy용 리소스
    private volatile View unityRootView;             // WINDOW 샘플링 기준
    /**
     * Holds the view that was found by the tree search; it is null in WINDOW mode.
     */
    private volatile View renderView;                // TextureView 또는 SurfaceView
    /**
     * Taken from the SurfaceView's holder when it is resolved and checked with isValid() before
     * each sample.
     */
    private volatile Surface surface;                // SurfaceView Surface
    private Bitmap winBitmap;                        // PixelCopy(Window) 대상
    private Bitmap pcBitmap;                         // PixelCopy(Surface) 대상

    /**
     * Only decides whether ensureResolved tries WINDOW before searching the view tree; it takes
     * effect at the next resolution.
     */
    private volatile boolean preferWindow = true;    // 우선순위: WINDOW > TextureView > SurfaceView
    private volatile SourceKind kind = SourceKind.NONE;

    /**
     * Size of the current source in pixels; the grid positions are fractions of these values.
     */
    private volatile int viewW = 0, viewH = 0;
    private volatile boolean running = false;
    private volatile boolean hadAnySuccess = false;
    private volatile boolean sawChange = false;
    /**
     * Elapsed-realtime timestamp, reset by start() and moved forward only when onSample sees a
     * pixel differ from its cell's baseline.
     */
    private volatile long lastChangeElapsedMs = 0L;
    // The last sample of each grid cell, so every cell is compared with itself.
    private final int[] lastArgb = new int[GRID * GRID];
    /**
     * Set to null by a successful resolution but not by a successful sample, so an old PixelCopy
     * error can remain after later samples succeed.
     */
    private volatile String lastError = null;

    /**
     * Delay between sampler runs; start() overwrites the default of 250.
     */
    private volatile int intervalMs = 250;

    // 매핑 스토리(재사용)
    private final Rect winRect = new Rect(0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
    /**
     * Next grid cell, 0 to 24 in row-major order, for window sampling; start() does not reset it,
     * so the scan carries on from where it stopped.
     */
    private int gridIdxWin = 0;
    private final Rect pcRect = new Rect(0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
    private int gridIdxSurf = 0;

    /**
     * Builds the handler only; nothing runs until start() is called.
     */
    public FreezeProbe(Activity activity) {
        this.activity = activity;
        this.main = new Handler(Looper.getMainLooper());
    }

    // 주입: 우선순위(Window 우회)
    public void setPreferWindow(boolean v) { preferWindow = v; }

    public void start(int sampleIntervalMs) {
        // Clamps the interval and clears all change state, so the next sample of each cell only
        // sets a new baseline.
        intervalMs = Math.max(MIN_INTERVAL_MS, sampleIntervalMs);
        hadAnySuccess = false;
        sawChange = false;
        // Integer.MIN_VALUE marks a cell that has no baseline yet.
        Arrays.fill(lastArgb, Integer.MIN_VALUE);
        lastChangeElapsedMs = SystemClock.elapsedRealtime();
        kind = SourceKind.NONE;

        running = true;
        // A second start() replaces the sampler loop already posted instead of adding another.
        main.removeCallbacks(sampler);
        // Both posts go to the same queue, so resolution runs before the first sample.
        main.post(this::ensureResolved);
        main.post(sampler);
    }

    /**
     * Prevents further sampler runs; a PixelCopy callback already requested can still arrive and
     * update the state.
     */
    public void stop() {
        running = false;
        main.removeCallbacks(sampler);
    }

    public boolean hadSuccessfulSample() { return hadAnySuccess; }
    public boolean sawAnyChange() { return sawChange; }
    public long getLastChangeElapsedMs() { return lastChangeElapsedMs; }
    public long nowElapsedMs() { return SystemClock.elapsedRealtime(); }
    /**
     * Counts from start() when no change has been seen yet.
     */
    public long getTimeSinceLastChangeMs() { return SystemClock.elapsedRealtime() - lastChangeElapsedMs; }
    public String getSourceKind() { return kind.name(); }
    public int getViewWidth()  { return viewW; }
    public int getViewHeight() { return viewH; }
    public String getLastError() { return lastError; }

    // ---------- 내부 동작 ----------
    private final Runnable sampler = new Runnable() {
        // Resolves again only while the current target is invalid, such as a hidden root or a
        // surface that was released, and always reposts itself while running.
        @Override public void run() {
            if (!running) return;
            if (!isTargetValid()) ensureResolved();
            if (isTargetValid()) sampleOnce();
            main.postDelayed(this, intervalMs);
        }
    };

    /**
     * Returns true only if the current kind can be sampled now; WINDOW also needs API 26, where
     * PixelCopy from a window is available.
     */
    private boolean isTargetValid() {
        if (kind == SourceKind.WINDOW) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && unityRootView != null && unityRootView.isShown();
        } else if (kind == SourceKind.TEXTURE_VIEW) {
            if (!(renderView instanceof TextureView)) return false;
            TextureView tv = (TextureView) renderView;
            return tv.isAvailable() && viewW > 0 && viewH > 0;
        } else if (kind == SourceKind.SURFACE_VIEW) {
            return surface != null && surface.isValid() && viewW > 0 && viewH > 0;
        } else {
            return false;
        }
    }

    /**
     * Chooses a source in a fixed order: the window if it is preferred, the API allows it and a
     * root view exists; otherwise the first TextureView or SurfaceView found under the root, then
     * under the content view. Any exception resets everything to NONE and keeps the message in
     * lastError.
     */
    private void ensureResolved() {
        try {
            // UnityPlayer Root
            unityRootView = null;
            // A root counts only if the reflected field holds a View; any other value leaves it
            // null.
            Object unityPlayer = reflectUnityPlayer(activity);
            if (unityPlayer instanceof View) unityRootView = (View) unityPlayer;

            // 1) WINDOW (API 26+)
            if (preferWindow && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && unityRootView != null) {
                // Clears the other sources so that isTargetValid and sampleOnce look only at the
                // root view.
                kind = SourceKind.WINDOW;
                renderView = null;
                surface = null;
                int w = unityRootView.getWidth();
                int h = unityRootView.getHeight();
                // Falls back to the measured size before layout, when getWidth() is still 0; the
                // Math.max below keeps a 0 from reaching the grid math.
                if (w <= 0 || h <= 0) {
                    w = unityRootView.getMeasuredWidth();
                    h = unityRootView.getMeasuredHeight();
                }
                viewW = Math.max(1, w);
                viewH = Math.max(1, h);
                if (winBitmap != null) winBitmap.recycle();
                // A fresh 8x8 bitmap is created on every resolution, and the previous one is
                // recycled first.
                winBitmap = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888);
                lastError = null;
                return;
            }

            // 2) TextureView / SurfaceView 탐색 (가시성 탐색용)
            View rv = null;
            // Searching from the root first keeps a render view inside it ahead of one elsewhere
            // in the content view.
            if (unityRootView != null) rv = findRenderViewBfs(unityRootView);
            if (rv == null) {
                View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                rv = findRenderViewBfs(content);
            }

            if (rv instanceof TextureView) {
                TextureView tv = (TextureView) rv;
                kind = SourceKind.TEXTURE_VIEW;
                renderView = tv;
                surface = null;
                viewW = Math.max(1, tv.getWidth());
                viewH = Math.max(1, tv.getHeight());
                lastError = null;
            } else if (rv instanceof SurfaceView) {
                SurfaceView sv = (SurfaceView) rv;
                kind = SourceKind.SURFACE_VIEW;
                renderView = sv;
                surface = (sv.getHolder() != null) ? sv.getHolder().getSurface() : null;
                // The surface frame gives the buffer size in surface coordinates, which pcRect
                // uses; the view size is used when the frame is empty.
                Rect sf = (sv.getHolder() != null) ? sv.getHolder().getSurfaceFrame() : null;
                int w = (sf != null && sf.width()  > 0) ? sf.width()  : sv.getWidth();
                int h = (sf != null && sf.height() > 0) ? sf.height() : sv.getHeight();
                viewW = Math.max(1, w); viewH = Math.max(1, h);
                if (pcBitmap != null) pcBitmap.recycle();
                pcBitmap = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888);
                // Resolution still succeeds in these cases; isTargetValid or sampleOnce then skips
                // sampling.
                lastError = (surface == null) ? "Surface null"
                        : (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? "API<26: PixelCopy unavailable" : null);
            } else {
                kind = SourceKind.NONE;
                renderView = null;
                surface = null;
                viewW = viewH = 0;
                lastError = "Render view not found";
            }
        } catch (Throwable t) {
            kind = SourceKind.NONE;
            renderView = null;
            surface = null;
            viewW = viewH = 0;
            lastError = "Resolve error: " + t.getMessage();
        }
    }

    /**
     * Window and surface samples are asynchronous and come back through callbacks on the main
     * handler; TextureView samples are read at once. A failed copy only sets lastError, and that
     * cell keeps its baseline.
     */
    private void sampleOnce() {
        try {
            if (kind == SourceKind.WINDOW) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && unityRootView != null && winBitmap != null) {
                    // The cell is captured before updateWindowGridRect advances the index, so the
                    // callback credits the cell the rect was built for.
                    final int cell = gridIdxWin;
                    updateWindowGridRect(); // 현재 unityRootView 면적에서 5x5 타겟
                    PixelCopy.request(activity.getWindow(), winRect, winBitmap, result -> {
                        if (result == PixelCopy.SUCCESS) {
                            // For the 8x8 bitmap, 8/2 = 4 within [0,7], so the pixel at (4,4) is
                            // read.
                            int cx = Math.max(0, Math.min(winBitmap.getWidth()  - 1, winBitmap.getWidth()  / 2));
                            int cy = Math.max(0, Math.min(winBitmap.getHeight() - 1, winBitmap.getHeight() / 2));
                            int argb = winBitmap.getPixel(cx, cy);
                            onSample(cell, argb);
                            hadAnySuccess = true;
                        } else {
                            lastError = "PixelCopy(Window) result=" + result;
                        }
                    }, main);
                }
            } else if (kind == SourceKind.TEXTURE_VIEW) {
                TextureView tv = (TextureView) renderView;
                // Scales the whole view down to 8x8, so its centre stands for the view's centre
                // rather than for a grid cell.
                Bitmap b = tv.getBitmap(SAMPLE_SIZE, SAMPLE_SIZE);
                if (b != null) {
                    int cx = Math.max(0, Math.min(b.getWidth()  - 1, b.getWidth()  / 2));
                    int cy = Math.max(0, Math.min(b.getHeight() - 1, b.getHeight() / 2));
                    int argb = b.getPixel(cx, cy);
                    b.recycle();
                    // Only the centre is sampled here, so it is kept as the centre cell.
                    onSample(GRID * GRID / 2, argb);
                    hadAnySuccess = true;
                }
            } else if (kind == SourceKind.SURFACE_VIEW) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && surface != null && pcBitmap != null) {
                    final int cell = gridIdxSurf;
                    updateSurfaceGridRect(); // 5x5 타겟
                    PixelCopy.request(surface, pcRect, pcBitmap, result -> {
                        if (result == PixelCopy.SUCCESS) {
                            int cx = Math.max(0, Math.min(pcBitmap.getWidth()  - 1, pcBitmap.getWidth()  / 2));
                            int cy = Math.max(0, Math.min(pcBitmap.getHeight() - 1, pcBitmap.getHeight() / 2));
                            int argb = pcBitmap.getPixel(cx, cy);
                            onSample(cell, argb);
                            hadAnySuccess = true;
                        } else {
                            lastError = "PixelCopy(Surface) result=" + result;
                        }
                    }, main);
                }
            }
        } catch (Throwable t) {
            lastError = "Sample error: " + t.getMessage();
        }
    }

    /**
     * Builds the next patch in window coordinates by adding the root's offset inside the window,
     * because PixelCopy from a window reads window pixels.
     */
    private void updateWindowGridRect() {
        int[] loc = new int[2];
        unityRootView.getLocationInWindow(loc);
        int baseX = loc[0], baseY = loc[1];

        int w = unityRootView.getWidth();
        int h = unityRootView.getHeight();
        if (w <= 0 || h <= 0) {
            w = Math.max(1, unityRootView.getMeasuredWidth());
            h = Math.max(1, unityRootView.getMeasuredHeight());
        }

        // Index 7 gives col 2, row 1; after 24 the index wraps to 0.
        int col = gridIdxWin % GRID;
        int row = (gridIdxWin / GRID) % GRID;
        gridIdxWin = (gridIdxWin + 1) % (GRID * GRID);

        // Fractions 0.05, 0.275, 0.5, 0.725 and 0.95 spread the points over the view; with w =
        // 1080 and col 2, the result is 540 - 4 = 536, clamped to [0, 1072].
        int x = Math.round((0.05f + col * 0.225f) * w) - (SAMPLE_SIZE / 2);
        int y = Math.round((0.05f + row * 0.225f) * h) - (SAMPLE_SIZE / 2);
        x = clamp(x, 0, Math.max(0, w - SAMPLE_SIZE));
        y = clamp(y, 0, Math.max(0, h - SAMPLE_SIZE));

        // The size is stored here as well, so viewW and viewH follow layout changes in WINDOW
        // mode.
        winRect.set(baseX + x, baseY + y, baseX + x + SAMPLE_SIZE, baseY + y + SAMPLE_SIZE);
        viewW = w; viewH = h;
    }

    /**
     * Uses the same grid as the window path, but in surface coordinates with no offset and with
     * the size from resolution.
     */
    private void updateSurfaceGridRect() {
        int w = Math.max(1, viewW);
        int h = Math.max(1, viewH);

        int col = gridIdxSurf % GRID;
        int row = (gridIdxSurf / GRID) % GRID;
        gridIdxSurf = (gridIdxSurf + 1) % (GRID * GRID);

        int x = Math.round((0.05f + col * 0.225f) * w) - (SAMPLE_SIZE / 2);
        int y = Math.round((0.05f + row * 0.225f) * h) - (SAMPLE_SIZE / 2);
        x = clamp(x, 0, Math.max(0, w - SAMPLE_SIZE));
        y = clamp(y, 0, Math.max(0, h - SAMPLE_SIZE));

        pcRect.set(x, y, x + SAMPLE_SIZE, y + SAMPLE_SIZE);
    }

    /**
     * A pixel equal to the baseline changes nothing, so lastChangeElapsedMs keeps the time of the
     * last real change.
     */
    private void onSample(int cell, int argb) {
        // The first sample of a cell after start() only sets that cell's baseline and never sets
        // sawChange.
        if (lastArgb[cell] == Integer.MIN_VALUE) {
            lastArgb[cell] = argb;
            return;
        }
        // Each sample is compared with the last one of the same grid cell, so cells of different
        // colours in a still frame are no change.
        if (argb != lastArgb[cell]) {
            lastArgb[cell] = argb;
            lastChangeElapsedMs = SystemClock.elapsedRealtime();
            sawChange = true;
        }
    }

    /**
     * Breadth-first, so the shallowest TextureView or SurfaceView wins, and between siblings the
     * lower child index wins; the root itself can match.
     */
    private View findRenderViewBfs(View root) {
        if (root == null) return null;
        Queue<View> q = new ArrayDeque<>();
        q.add(root);
        while (!q.isEmpty()) {
            View v = q.remove();
            if (v instanceof TextureView || v instanceof SurfaceView) return v;
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) q.add(vg.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Walks from the runtime class up through its superclasses to find the first declaration of
     * the field; it returns null if no class declares it.
     */
    private static Object reflectUnityPlayer(Activity activity) {
        Class<?> clazz = activity.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField("mUnityPlayer");
                field.setAccessible(true);
                return field.get(activity);
            } catch (NoSuchFieldException ignored) {
                // A missing field moves the search to the superclass; any other failure, such as
                // denied access, ends it with null.
                clazz = clazz.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Expects min <= max; callers make sure of this by passing max(0, size - 8) as the upper
     * bound.
     */
    private static int clamp(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
}
