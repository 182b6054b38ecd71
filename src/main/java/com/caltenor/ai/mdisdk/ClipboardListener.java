/*
 * Records clipboard changes on the shared BehaviorTracker. When the clipboard changes, it logs an
 * event under the field that last had focus, with the length of the first item's text. Anything
 * thrown is passed to MobileIntelligence.reportError instead of the clipboard service.
 */
package com.caltenor.ai.mdisdk;

import android.content.ClipData;
import android.content.ClipboardManager;

import mdi.sdk.SardineLogger;

public final class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {
    public final BehaviorTracker tracker;

    public ClipboardListener(BehaviorTracker tracker) {
        this.tracker = tracker;
    }

    @Override // android.content.ClipboardManager.OnPrimaryClipChangedListener
    public final void onPrimaryClipChanged() {
        try {
            if (tracker.clipboardManager.hasPrimaryClip()) {
                ClipData clipData = tracker.clipboardManager.getPrimaryClip();
                if (clipData.getItemCount() == 0) {
                    SardineLogger.error("invalid clipboard status");
                    return;
                }
                ClipData.Item item = clipData.getItemAt(0);
                // Type 3 means a deletion of more than one character, which TextChangeWatcher
                // stamps into lastDeleteTime, happened under a second ago. Otherwise the type is
                // 1. For example, a deletion at 5000 ms and a change at 5600 ms give 600 < 1000,
                // so 3.
                int type = System.currentTimeMillis()-tracker.lastDeleteTime< 1000 ? 3 : 1;
                // A change arriving within 1000 ms of tracker.lastCopyTime is not recorded.
                if (System.currentTimeMillis()-tracker.lastCopyTime>=1000) {
                    CharSequence clipText = item.getText();
                    if (clipText != null) {
                        tracker.recordClipboardEvent(tracker.lastFocusedField, type, clipText.length());
                    }
                }
            }
        } catch (Throwable t) {
            MobileIntelligence.reportError(t);
        }
    }
}
