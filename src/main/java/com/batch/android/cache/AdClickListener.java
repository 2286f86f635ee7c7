package com.batch.android.cache;

import android.view.View;
import android.view.View.OnClickListener;

import com.batch.android.AdActivity;
import com.batch.android.ads.AdModule;

final class AdClickListener implements OnClickListener {
    final AdActivity activity;
    final ViewableImpression ad;
    final String placementId;

    AdClickListener(ViewableImpression viewableImpression, String placementId, AdActivity adActivity) {
        this.ad = viewableImpression;
        this.placementId = placementId;
        this.activity = adActivity;
    }

    @Override
    public void onClick(View view) {
        // Records a cancel, not a click, for this placement, then closes the ad without opening
        // anything.
        AdModule.getInstance().trackCancel(this.ad, this.placementId);
        this.activity.dismissAd();
    }
}
