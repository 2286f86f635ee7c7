/*
 * Fills the layout3 views of an AdActivity from the impression's parameter JSON, relying on
 * AdViewRenderer's helpers for image loading, click listeners, WebView creation and reset. render
 * must run after the layout is set as content, since every view is looked up by id. It reads the
 * required keys icon, title, callToAction and punchline or subtitle, plus the optional creative2
 * and rating. The punchline is drawn as centred HTML in a transparent, non-interactive WebView
 * over a background made by createFadedBitmap, and showRating uses createStarView to map star
 * numbers to image views.
 */
package com.batch.android.ad.layout;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.batch.android.AdActivity;
import com.batch.android.R;
import com.batch.android.cache.AdCacheManager;
import com.batch.android.cache.AdViewRenderer;
import com.batch.android.cache.ViewableImpression;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders the layout3 ad: icon, title, an optional faded creative2 background, star rating, the
 * punchline in a WebView and the call-to-action button.
 */
public class PunchlineLayout extends AdViewRenderer {

    /**
     * Fixed value passed to loadAdImage with the icon only; the creative2 background is loaded
     * without it.
     */
    private static final int iconBlurRadius = 20;

    /**
     * The annotation only silences the lint API check; the SDK_INT test inside is what keeps older
     * devices from making these calls.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animateFadeIn(WebView view) {
        // setAlpha and ObjectAnimator need API 11; below that the WebView is shown at once,
        // without a fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Alpha is set to 0.1 before the animation starts so the view does not show at full
            // opacity during the 200 ms start delay.
            view.setAlpha(0.1f);

            // Animates from 0.1 rather than 0 to match the alpha set above, so the start value
            // does not jump.
            ObjectAnimator animation = ObjectAnimator.ofFloat(view, "alpha", 0.1f, 1.0f);
            animation.setDuration(500); // duration 0.5 seconds
            // With the 500 ms duration, the view is fully opaque 700 ms after start() is called.
            animation.setStartDelay(200);
            // Starts before render attaches the view to its container; the animation still applies
            // once the view is added.
            animation.start();

        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void applyTextZoom(WebView view) {
        // setTextZoom needs API 14. A zoom of 100 keeps the punchline size fixed whatever text
        // size the user picked in system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            view.getSettings().setTextZoom(100);
        } else { //noinspection deprecation
            // Older devices fall back to the deprecated text-size setting at its normal value.
            view.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size. Its alpha fades from opaque at 0 to
     * transparent at two thirds of the width (portrait true) or height, and is fully transparent
     * beyond that because of CLAMP. For example, a width of 301 gives 301/3 = 100, so length is
     * 200 and every x of 200 or more is transparent. The input bitmap is not recycled here.
     */
    protected Bitmap createFadedBitmap(Bitmap bitmap, boolean portrait) {
        // ARGB_8888 gives the result an alpha channel for the fade, whatever the source's config.
        Bitmap fadedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        LinearGradient shader = null;

        // length is where the gradient ends along the chosen axis; it always starts at 0, the left
        // or top edge.
        int length;
        if (portrait) {
            // The integer division comes first, so a width below 3 gives a length of 0.
            length = 2 * (bitmap.getWidth() / 3);
            shader = new LinearGradient(0, 0, length, 0, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        } else {
            length = 2 * (bitmap.getHeight() / 3);
            shader = new LinearGradient(0, 0, 0, length, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        }

        Shader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // DST_IN keeps the bitmap's colours and scales their alpha by the gradient's alpha.
        ComposeShader composeShader = new ComposeShader(bitmapShader, shader, PorterDuff.Mode.DST_IN);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(composeShader);

        Canvas canvas = new Canvas(fadedBitmap);
        // drawPaint covers the whole canvas, which has the source's size, so every pixel is the
        // source pixel scaled by the gradient.
        canvas.drawPaint(paint);

        return fadedBitmap;
    }

    @Override
    protected void showRating(AdActivity activity, double rating) {
        // Stars 1 to 5 are processed. A star is full when rating >= star, half when rating lies
        // strictly between star-1 and star, and empty otherwise. For example, 3.5 gives 3 full, 1
        // half and 1 empty, and 3.0 leaves star 4 empty. Ratings above 5 fill every star.
        for (double star = 1.0; star < 6.0; star += 1.0) {
            // Stars 1 to 5 always map to a view id; the view itself comes from the current layout.
            ImageView imgView = createStarView(activity, star);

            // rating >= star is tested first, so a whole rating such as 3.0 fills star 3 instead
            // of halving it.
            if (rating >= star) {
                imgView.setImageResource(R.drawable.ba_star_glow_full);
            } else if (((rating < star) && (rating > (star - 1)))) {
                imgView.setImageResource(R.drawable.ba_star_glow_half);
            } else {
                // NaN also lands here, since every comparison with it is false, which gives five
                // empty stars.
                imgView.setImageResource(R.drawable.ba_star_glow_empty);
            }
        }
    }

    /**
     * JavaScript is turned on for the punchline WebView below; the annotation only silences lint's
     * warning. The close button gets the plain click listener, while the call-to-action button
     * and, when enabled, the container get the link listener.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void render(AdActivity activity, ViewableImpression viewableImpression, String placementId) {
        // Getting close button
        Button closeButton = (Button) activity.findViewById(R.id.layout3closeButton);
        // Setting on click listener of close button
        setDelayedClickListener(closeButton, createClickListener(activity, viewableImpression, placementId), viewableImpression);

        // Required keys are read with getString, which throws when the key is absent, so a missing
        // key becomes the RuntimeException at the end.
        JSONObject parameter = viewableImpression.getParameters();

        // One JSONException handler covers everything below; creative2 and rating are tested with
        // has and isNull first, so their absence never throws.
        try {
            // Getting Icon
            ImageView iconView = (ImageView) activity.findViewById(R.id.layout3icon);
            // Loading the icon image
            this.loadAdImage(iconView, viewableImpression, activity, parameter.getString("icon"), iconBlurRadius);
            // Setting Title
            TextView titleTextView = (TextView) activity.findViewById(R.id.layout3apptitletext);
            titleTextView.setText(parameter.getString("title"));

            // Load creative2 if available
            if (parameter.has("creative2") && !parameter.isNull("creative2")) {
                // The flag ends up true only when the portrait background view is absent and the
                // landscape one is used, so the fade then runs along x.
                boolean isPortrait = false;
                // Getting free creative ImageView
                ImageView creativeImageView = (ImageView) activity.findViewById(R.id.layout3creativeportraitbackground);
                if (creativeImageView == null) {
                    creativeImageView = (ImageView) activity.findViewById(R.id.layout3creativelandscapebackground);
                    isPortrait = true;
                }

                // If the layout has neither background view, creative2 is skipped.
                if (creativeImageView != null) {
                    // Load saved free creative image
                    Bitmap bitmap = AdCacheManager.loadImage(activity.getApplicationContext(),
                            parameter.getString("creative2"), viewableImpression);

                    // When loadImage gives null, no background is set and the view keeps what the
                    // layout defines.
                    if (bitmap != null) {
                        // The flag set above picks the axis: true fades along x, false along y.
                        Bitmap fadedBitmap = createFadedBitmap(bitmap, isPortrait);
                        showBitmap(creativeImageView, fadedBitmap);
                        // The faded copy was drawn into its own bitmap, so the source can be
                        // recycled once it is shown.
                        bitmap.recycle();
                    }
                }
            }

            // Setting rating and stars
            if (parameter.has("rating") && !parameter.isNull("rating")) {
                // Rating is optional. If it is absent or null, the star views keep whatever the
                // layout gives them.
                showRating(activity, parameter.getDouble("rating"));
            }

            // Getting creative punchline or subtitle
            String creativeText = (parameter.has("punchline") ? parameter.getString("punchline") : parameter.getString("subtitle")).toUpperCase(Locale.US);

            // More than 20 characters gives 40 px and anything else gives 60 px. For example, 21
            // characters gives 40.
            int creativeTextSize = creativeText.length() > 20 ? 40 : 60;

            // Get Creative Punchline Webview Container
            final FrameLayout creativePunchlineFrameLayout = (FrameLayout) activity.findViewById(R.id.layout3webviewcontainer);

            // Create a web view to display the punchline
            final WebView punchlineWebView = createWebView(activity);

            // Consuming every touch keeps the punchline from being scrolled, zoomed or selected.
            punchlineWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning true marks each touch as consumed, so it never reaches the
                    // WebView's own handling.
                    return true;
                }
            });

            // setFocusable(false) and setEnabled(false) keep the WebView from taking focus or
            // input, in addition to the touch listener above.
            punchlineWebView.getSettings().setJavaScriptEnabled(true);
            punchlineWebView.setFocusable(false);
            punchlineWebView.setEnabled(false);

            // Apply text zoom
            applyTextZoom(punchlineWebView);

            // Fade in animation
            animateFadeIn(punchlineWebView);

            // Adding web view to container
            creativePunchlineFrameLayout.addView(punchlineWebView);

            // Nested table and table-cell divs centre the text vertically at full height. The text
            // goes through htmlEncode so its characters cannot alter the markup. The font is
            // loaded from a raw resource through the android_res file path.
            String html = "<!DOCTYPE html><html style=\"height:100%;width:100%;padding:0;margin:0;\"><head>" +
                    " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> <meta charset=\"utf-8\">" +
                    "<style>@font-face{font-family:komika;src:url(\"file:///android_res/raw/ba_komika_font.ttf\") format(\"truetype\");}</style></head>" +
                    "<body style=\"height:100%;width:100%;padding:0;margin:0;\">" +
                    "<div style=\"display:table;table-layout: fixed;height:100%;width:100%;padding:0;margin:0;\">" +
                    "<div style=\"display:table-row;height:100%;width:100%;padding:0;margin:0;\">" +
                    "<div style=\"" +
                    // Force word wrap
                    "word-wrap:break-word;overflow-wrap:break-word;" +
                    "display:table-cell;height:100%;width:100%;" +
                    "-webkit-font-smoothing:antialiased;-webkit-backface-visibility:hidden;backface-visibility:hidden;" +
                    // Add shadow effect
                    "text-shadow: 0px 0px 20px black;" +
                    // Font properties
                    "vertical-align:middle;text-align:center;color:white;background:transparent;font-family:komika;font-size:" + creativeTextSize + "px;margin:0;padding:0px 10px 0px 10px;" +
                    "-webkit-touch-callout:none;-webkit-user-select:none;\">" + TextUtils.htmlEncode(creativeText) + "</div></div></div></div></body></html>";

            // The utf-8 encoding given here agrees with the page's meta charset, so letters beyond
            // ASCII keep their form after toUpperCase; the empty base URL gives relative links in
            // the page no base.
            punchlineWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
            // Transparent so the faded creative behind the container shows through.
            punchlineWebView.setBackgroundColor(Color.TRANSPARENT);

            // If entire ad is clickable
            if (isEntirelyClickable(viewableImpression)) {
                // Set click listener on the entire ad container
                View container = activity.findViewById(R.id.layout3container);
                // In this mode the whole container opens the link and the punchline WebView is
                // passed to disableWebView.
                setDelayedClickListener(container, createLinkClickListener(activity, viewableImpression, placementId), viewableImpression);
                // Disabling View Web View
                disableWebView(punchlineWebView);
            }

            // Getting CallToAction Button
            Button callToActionButton = (Button) activity.findViewById(R.id.layout3calltoactionbutton);
            // callToAction is required; a missing key throws like the other required fields.
            callToActionButton.setText(parameter.getString("callToAction").toUpperCase(Locale.US));
            // Setting on click listener of CallToAction button
            setDelayedClickListener(callToActionButton, createLinkClickListener(activity, viewableImpression, placementId), viewableImpression);
        } catch (JSONException e) {
            // Any missing required key (icon, title, callToAction, or subtitle when punchline is
            // absent) aborts rendering with an unchecked exception.
            throw new RuntimeException("Error while reading content json", e);
        }
    }

    @Override
    protected ImageView createStarView(AdActivity activity, double star) {
        ImageView imageView = null;

        // The cast truncates the value. Only 1 to 5 map to a star view; any other value returns
        // null.
        switch ((int) star) {
            case 1:
                imageView = (ImageView) activity.findViewById(R.id.layout3star1);
                break;
            case 2:
                imageView = (ImageView) activity.findViewById(R.id.layout3star2);
                break;
            case 3:
                imageView = (ImageView) activity.findViewById(R.id.layout3star3);
                break;
            case 4:
                imageView = (ImageView) activity.findViewById(R.id.layout3star4);
                break;
            case 5:
                imageView = (ImageView) activity.findViewById(R.id.layout3star5);
                break;
            default:
                break;
        }

        // Also null when the current layout has no view with that id.
        return imageView;
    }

    @Override
    public void reset(AdActivity activity, ViewableImpression viewableImpression, String placementId) {
        // Adds nothing to the base reset; AdActivity calls reset from onDestroy only when the ad
        // was shown.
        super.reset(activity, viewableImpression, placementId);
    }
}
