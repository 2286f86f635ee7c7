package com.batch.android.cache;

import android.view.View;
import android.view.View.OnClickListener;

import com.batch.android.AdActivity;
import com.batch.android.ads.AdModule;

final class AdClickListener implements OnClickListener {
    final AdActivity activity;
    final ViewableImpression ad;
    final String target;

    AdClickListener(ViewableImpression viewableImpression, String str, AdActivity adActivity) {
        this.ad = viewableImpression;
        this.target = str;
        this.activity = adActivity;
    }

    @Override
    public void onClick(View view) {
        // Records a cancel, not a click, for this target, then closes the ad without opening
        // anything.
        AdModule.getInstance().trackCancel(this.ad, this.target);
        this.activity.dismissAd();
    }
}
