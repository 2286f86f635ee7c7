/*
 * Reads the serialized impression and placement from the launching intent, resolves a layout
 * resource and a renderer for it, then inflates, renders and reports the impression to AdModule.
 * Each exit path reports through AdModule: no ad displayed when setup fails, cancel on back press,
 * and close on any destroy after a successful render. The dismissed flag links onCreate to
 * onDestroy, so a failed setup is not also reported as a close.
 */
package com.batch.android;

import android.app.Activity;
import android.os.Bundle;

import com.batch.android.ad.layout.AltScreenshotPagerLayout;
import com.batch.android.ad.layout.PunchlineLayout;
import com.batch.android.ad.layout.RatingLayout;
import com.batch.android.ad.layout.ScreenshotPagerLayout;
import com.batch.android.ads.AdModule;
import com.batch.android.cache.AdViewRenderer;
import com.batch.android.cache.ViewableImpression;

/**
 * Shows the ad given in the extra "ba_ad" for the placement "ba_placement". The ad's layout id
 * names its layout resource and picks the renderer.
 */
public class AdActivity extends Activity {
    private ViewableImpression ad;

    private String placement;

    private AdViewRenderer renderer;

    /**
     * True only when onCreate gave up; onDestroy then skips reset and the close event, since
     * renderer is null in that case.
     */
    private boolean dismissed;

    /**
     * An unknown layout id gives null, which onCreate handles the same way as a missing layout
     * resource.
     */
    private static AdViewRenderer createRenderer(String layoutId) {
        switch (layoutId) {
            case "ba_layout1":
                return new ScreenshotPagerLayout();
            case "ba_layout1_alt":
                return new AltScreenshotPagerLayout();
            case "ba_layout2":
                return new RatingLayout();
            case "ba_layout3":
                return new PunchlineLayout();
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = (ViewableImpression) getIntent().getSerializableExtra("ba_ad");
        placement = getIntent().getStringExtra("ba_placement");
        // getIdentifier returns 0 when no layout resource has this name, so a missing ad and an
        // unknown name both end at 0 and never reach createRenderer.
        int layout = ad == null ? 0 : getResources().getIdentifier(ad.getLayoutId(), "layout", getPackageName());
        renderer = layout == 0 ? null : createRenderer(ad.getLayoutId());
        if (renderer == null) {
            AdModule.getInstance().trackNoAdDisplayed(ad, placement);
            dismissed = true;
            finish();
            return;
        }
        setContentView(layout);
        // The content view must be set first, since the renderer looks its views up by id in it.
        renderer.render(this, ad, placement);
        AdModule.getInstance().trackImpression(ad, placement);
    }

    /**
     * Closes the ad.
     */
    public void dismissAd() {
        // dismissed stays false here, so onDestroy still resets the renderer and tracks a close.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Cancel is tracked before the default handling finishes the activity; onDestroy then
        // tracks a close as well.
        AdModule.getInstance().trackCancel(ad, placement);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (!dismissed) {
            renderer.reset(this, ad, placement);
            AdModule.getInstance().trackClose(ad, placement);
        }
        super.onDestroy();
    }
}
