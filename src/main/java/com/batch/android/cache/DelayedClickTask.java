package com.batch.android.cache;

import android.view.View;
import android.view.View.OnClickListener;

import java.util.TimerTask;

final class DelayedClickTask extends TimerTask {
    final OnClickListener listener;
    final View view;

    DelayedClickTask(View view, OnClickListener onClickListener) {
        this.view = view;
        this.listener = onClickListener;
    }

    @Override
    public void run() {
        // Runs on the UI thread. Taps on the view do nothing until this attaches the listener.
        this.view.setOnClickListener(this.listener);
    }
}
