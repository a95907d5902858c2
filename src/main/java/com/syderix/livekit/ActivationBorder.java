/*
 * Shows a full-screen, non-interactive window that draws a rounded, glowing outline, then removes
 * it after 1.8 seconds. show() first closes any earlier border. With overlay permission it adds an
 * app-wide overlay window; otherwise it needs an Activity for a panel window. It returns false
 * when neither is possible or the window can't be added or timed. view and manager hold the one
 * live window, and the shared dismiss runnable lets close() cancel a pending timer.
 */
package com.syderix.livekit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

/** Temporary activation cue: a glowing border that dismisses itself shortly after showing. */
public final class ActivationBorder {
    private View view;
    private WindowManager manager;
    /**
     * One Runnable instance is kept so that removeCallbacks in close() matches the exact callback
     * posted in show().
     */
    private final Runnable dismiss = this::close;

    public boolean show(Context context) {
        // Closing first keeps at most one border on screen; a second show() replaces the earlier
        // window.
        close();
        boolean overlay = Settings.canDrawOverlays(context);
        if (!overlay && !(context instanceof Activity)) return false;
        // With overlay permission the application context lets the window outlive any Activity;
        // otherwise the Activity supplies the window token a panel needs.
        Context app = overlay ? context.getApplicationContext() : context;
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View created = new BorderView(app);
        int type = overlay ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.alpha = 0.6f;
        try {
            wm.addView(created, params);
            // Fields are set before postDelayed so that close() on failure removes the view that
            // was already added.
            manager = wm;
            view = created;
            // postDelayed returns false when the message can't be queued, so the border is removed
            // at once rather than staying up.
            if (!created.postDelayed(dismiss, 1_800L)) { close(); return false; }
            return true;
        } catch (RuntimeException failure) { close(); return false; }
    }

    public void close() {
        View existing = view;
        WindowManager wm = manager;
        // Clearing the fields first makes later calls, such as the delayed dismiss after a manual
        // close, return early.
        view = null;
        manager = null;
        if (existing == null) return;
        existing.removeCallbacks(dismiss);
        // Removal failures are swallowed because the state is already cleared.
        try { wm.removeView(existing); }
        catch (RuntimeException ignored) {}
    }

    private static final class BorderView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float inset;

        BorderView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            // For example, density 2 gives a 16 px inset, a 6 px stroke and a 48 px corner radius.
            inset = 8f * density;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF168DFF);
            paint.setStrokeWidth(3f * density);
            paint.setShadowLayer(7f * density, 0f, 0f, 0xFF007AFF);
            // A shadow layer on shapes is drawn only in software rendering.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            // The rectangle is inset on every side so the stroke and its shadow stay inside the
            // window.
            canvas.drawRoundRect(inset, inset, getWidth() - inset,
                    getHeight() - inset, inset * 3f, inset * 3f, paint);
        }
    }
}
