/*
 * Receives one call per resource: either the downloaded ResourceInfo, or that resource with a
 * FailReason.
 */
package com.batch.android.webservice.placement;

import com.batch.android.FailReason;
import com.batch.android.cache.ResourceInfo;

/**
 * Outcome of an ad resource download into the cache.
 */
public interface AdLoadListener {
    void onResourceDownloaded(ResourceInfo resource);

    void onResourceFailed(ResourceInfo resource, FailReason reason);
}
