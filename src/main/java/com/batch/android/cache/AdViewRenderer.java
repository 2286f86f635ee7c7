/*
 * Serves as the shared base for ad renderers: subclasses implement render and createStarView. They
 * use the helpers here to load cached images through AdCacheManager, optionally blurred, to create
 * web views, to draw star ratings and to attach click listeners, possibly after a delay from the
 * ad's parameters. Every bitmap passed to showBitmap and every web view made by createWebView is
 * recorded. reset can then clear the image views, recycle those bitmaps, detach and destroy the
 * web views, and leave the renderer empty for the next ad.
 */
package com.batch.android.cache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.batch.android.AdActivity;
import com.batch.android.R;
import com.batch.android.config.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class AdViewRenderer {
    /**
     * Bitmaps this renderer owns, keyed by the view showing them; reset recycles each one.
     */
    private Map<ImageView, Bitmap> bitmapsByView = new HashMap<>();
    /**
     * Web views that reset detaches and destroys.
     */
    private List<WebView> webViews = new ArrayList<>();

    public abstract void render(AdActivity adActivity, ViewableImpression viewableImpression, String placementId);

    protected abstract ImageView createStarView(AdActivity adActivity, double star);

    /**
     * Reads the integer tapDelay parameter in milliseconds; a missing, null or non-integer value
     * gives 0, which attaches listeners at once.
     */
    private static int getTapDelay(ViewableImpression viewableImpression) {
        try {
            JSONObject parameters = viewableImpression.getParameters();
            if (parameters.has("tapDelay") && !parameters.isNull("tapDelay")) {
                return parameters.getInt("tapDelay");
            }
        } catch (Exception e) {
            Logger.error("Error while getting CTA delay", e);
        }
        return 0;
    }

    // Draws the bitmap over a blurred black copy of its alpha channel
    private Bitmap applyBlur(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        // With the blur mask filter, extractAlpha returns a blurred alpha mask larger than the
        // bitmap and writes the mask's position relative to the bitmap into offset.
        Paint paint = new Paint();
        paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        int[] offset = new int[2];
        Bitmap alphaMask = bitmap.extractAlpha(paint, offset);
        // Negated so the offsets are the margin needed on each side: if extractAlpha reports (-10,
        // -10), a 100×50 bitmap yields a 120×70 result with the original drawn at (10, 10),
        // centred over its halo.
        offset[0] = -offset[0];
        offset[1] = -offset[1];
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + (offset[0] * 2), bitmap.getHeight() + (offset[1] * 2), Bitmap.Config.ARGB_8888);
        // With no density, the result is drawn without density scaling.
        result.setDensity(Bitmap.DENSITY_NONE);
        Canvas canvas = new Canvas(result);
        Paint haloPaint = new Paint();
        haloPaint.setColor(Color.BLACK);
        // Drawn with a black paint, the alpha-only mask becomes a black shadow; the sharp bitmap
        // is then drawn on top of it.
        canvas.drawBitmap(alphaMask, 0.0f, 0.0f, haloPaint);
        canvas.drawBitmap(bitmap, offset[0], offset[1], new Paint());
        // The mask is only needed for drawing; the caller still owns both the input and the
        // returned bitmap.
        alphaMask.recycle();
        return result;
    }

    protected static void setDelayedClickListener(View view, OnClickListener onClickListener, ViewableImpression viewableImpression) {
        // The delay is capped at 2000 ms. Until the UI thread runs the task, this listener is not
        // attached, so taps do nothing.
        int delay = Math.min(getTapDelay(viewableImpression), 2000);
        // A tapDelay of 5000 waits 2000 ms; a missing, zero or negative value attaches the
        // listener immediately.
        if (delay > 0) {
            // DelayedClickTask is a TimerTask but is posted here as a plain Runnable on the main
            // looper, so its setOnClickListener runs on the UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedClickTask(view, onClickListener), delay);
        } else {
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * Turns off focus, enabled state, clicks and long clicks on the web view.
     */
    protected static void disableWebView(WebView webView) {
        webView.setFocusable(false);
        webView.setEnabled(false);
        webView.setFocusableInTouchMode(false);
        webView.setClickable(false);
        webView.setLongClickable(false);
    }

    /**
     * Reads the globalHitbox parameter as a boolean; a missing, null or unparsable value counts as
     * false.
     */
    protected static boolean isEntirelyClickable(ViewableImpression viewableImpression) {
        try {
            JSONObject parameters = viewableImpression.getParameters();
            if (!parameters.has("globalHitbox") || parameters.isNull("globalHitbox")) {
                return false;
            }
            return parameters.getBoolean("globalHitbox");
        } catch (Exception e) {
            Logger.error("Error while getting ad unit entirely clickable param", e);
            return false;
        }
    }

    /**
     * The listener records a cancel and dismisses the ad without opening anything.
     */
    protected static OnClickListener createClickListener(AdActivity adActivity, ViewableImpression viewableImpression, String placementId) {
        return new AdClickListener(viewableImpression, placementId, adActivity);
    }

    /**
     * The listener records a click, dismisses the ad and opens the ad's click URI.
     */
    protected static OnClickListener createLinkClickListener(AdActivity adActivity, ViewableImpression viewableImpression, String placementId) {
        return new AdLinkClickListener(viewableImpression, placementId, adActivity);
    }

    /**
     * Built on the application context rather than the activity, and recorded so reset destroys
     * it.
     */
    protected WebView createWebView(AdActivity adActivity) {
        WebView webView = new WebView(adActivity.getApplicationContext());
        this.webViews.add(webView);
        return webView;
    }

    protected void showBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        // A null bitmap may be recorded, since reset skips nulls; a second call for the same view
        // replaces its earlier entry.
        this.bitmapsByView.put(imageView, bitmap);
    }

    protected void loadAdImage(ImageView imageView, ViewableImpression viewableImpression, Activity activity, String fileName) {
        loadAdImage(imageView, viewableImpression, activity, fileName, 0);
    }

    protected void loadAdImage(ImageView imageView, ViewableImpression viewableImpression, Activity activity, String fileName, int blurRadius) {
        Bitmap image = AdCacheManager.loadImage(activity.getApplicationContext(), fileName, viewableImpression);
        // Blur applies only to a decoded image with a positive radius; the four-argument overload
        // passes 0, so its images are shown as loaded.
        if (!(image == null || blurRadius <= 0)) {
            Bitmap bitmap = image;
            image = applyBlur(bitmap, blurRadius);
            // applyBlur returns a new bitmap, so the unblurred original is freed here and only the
            // blurred one is recorded.
            bitmap.recycle();
        }
        // A missing image still goes through showBitmap, leaving the view empty.
        showBitmap(imageView, image);
    }

    protected void showRating(AdActivity adActivity, double rating) {
        // Creates star views for 1 through 5. With rating 3.5, stars 1 to 3 are full, star 4 is
        // half and star 5 is empty; with 3.0, star 4 is empty because the half case needs a rating
        // strictly above star minus one.
        for (double star = 1.0d; star < 6.0d; star += 1.0d) {
            ImageView starView = createStarView(adActivity, star);
            if (rating >= star) {
                starView.setImageResource(R.drawable.ba_star_full);
            } else if (rating < star && rating > star - 1.0d) {
                starView.setImageResource(R.drawable.ba_star_half);
            } else {
                starView.setImageResource(R.drawable.ba_star_empty);
            }
        }
    }

    public void reset(AdActivity adActivity, ViewableImpression viewableImpression, String placementId) {
        if (this.bitmapsByView != null) {
            for (ImageView imageView : this.bitmapsByView.keySet()) {
                // The view is cleared before its bitmap is recycled, so it no longer draws a
                // recycled bitmap.
                imageView.setImageDrawable(null);
                Bitmap bitmap = this.bitmapsByView.get(imageView);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            this.bitmapsByView.clear();
        }
        if (this.webViews != null) {
            for (WebView webView : this.webViews) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                // Each web view is removed from its parent before it is destroyed.
                webView.destroy();
            }
            // Clearing both collections lets the same renderer serve another ad without touching
            // the old views again.
            this.webViews.clear();
        }
    }
}
