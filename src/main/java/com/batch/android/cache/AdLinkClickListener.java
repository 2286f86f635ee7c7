package com.batch.android.cache;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.batch.android.AdActivity;
import com.batch.android.ads.AdModule;

final class AdLinkClickListener implements OnClickListener {
    final AdActivity activity;
    final ViewableImpression ad;
    final String placementId;

    AdLinkClickListener(ViewableImpression viewableImpression, String placementId, AdActivity adActivity) {
        this.ad = viewableImpression;
        this.placementId = placementId;
        this.activity = adActivity;
    }

    @Override
    public void onClick(View view) {
        // Records a click, then closes the ad and opens the URI built for the same placement with a
        // VIEW intent.
        AdModule.getInstance().trackClick(this.ad, this.placementId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(AdModule.getInstance().buildClickUri(this.ad, this.placementId));
        this.activity.dismissAd();
        this.activity.startActivity(intent);
    }
}
