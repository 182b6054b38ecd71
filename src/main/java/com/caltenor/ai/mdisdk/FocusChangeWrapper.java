/*
 * Wraps an app's focus listener so the app's own listener runs first. Then, when behaviour
 * biometrics are enabled, the focus gain or loss is recorded on the BehaviorTracker under the view
 * description from ViewPathUtil.describeView.
 */
package com.caltenor.ai.mdisdk;

import android.view.View;

import java.util.Objects;

import mdi.sdk.ViewPathUtil;

public final class FocusChangeWrapper implements View.OnFocusChangeListener {
    public final BehaviorTracker tracker;
    public final View.OnFocusChangeListener wrappedListener;

    public FocusChangeWrapper(BehaviorTracker tracker,View.OnFocusChangeListener listener) {
        this.tracker = tracker;
        this.wrappedListener = listener;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        // The wrapped listener always runs. Recording throws NullPointerException when Options is
        // unset.
        if (wrappedListener != null) {
            wrappedListener.onFocusChange(view, hasFocus);
        }
        if (Objects.requireNonNull(MobileIntelligence.getOptions()).enableBehaviorBiometrics) {
            tracker.recordFocusEvent(ViewPathUtil.describeView(view), hasFocus);
        }
    }
}
