/*
 * These are the values a StateCallback reads and a StateUpdater returns.
 */
package com.batch.android.dispatch;

/**
 * State of the OfferDispatcher: NOT_READY before the first start, READY while started, OFF after
 * stop.
 */
public enum DispatchState {
    NOT_READY,
    READY,
    OFF
}
