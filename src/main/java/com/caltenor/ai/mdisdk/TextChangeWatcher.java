/*
 * Watches edits to one named field and, when behaviour biometrics are enabled, records each
 * change's net character count on the BehaviorTracker. An insertion of more than one character is
 * matched against clipboard text and logged as type 2. A removal of more than one character stamps
 * lastDeleteTime, which ClipboardListener reads to tag the next clipboard change as type 3. When a
 * field's whole text is "mdisig", tracker.mdisigSeen is set, which enables SdkNetwork's debug
 * broadcast.
 */
package com.caltenor.ai.mdisdk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.Objects;

public final class TextChangeWatcher implements TextWatcher {
    /**
     * Name under which every key and paste event from this watcher is recorded.
     */
    public final String fieldName;
    public final BehaviorTracker tracker;

    public TextChangeWatcher(BehaviorTracker tracker,String fieldName) {
        this.tracker = tracker;
        this.fieldName = fieldName;
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Called outside the try, so null options throw into the code that changed the text.
        if (Objects.requireNonNull(MobileIntelligence.getOptions()).enableBehaviorBiometrics) {
            // Example: replacing 2 characters with 5 gives count 5, before 2 and delta 3, so a
            // paste is checked. Deleting a 4-character selection gives delta -4, which stamps
            // lastDeleteTime. Single keystrokes (delta 1 or -1) do neither.
            int delta = count - before;
            try {
                tracker.recordKeyEvent(this.fieldName, delta);
                if (!tracker.mdisigSeen && charSequence.toString().equals("mdisig")) {
                    tracker.mdisigSeen = true;
                }
                if (delta > 1) {
                    // several characters at once: check whether they were pasted from the clipboard
                    if (tracker.clipboardManager != null && tracker.clipboardManager.hasPrimaryClip()) {
                        // The inserted range [start, start+count) is compared whole with each text
                        // item. Identical items each record their own event, so duplicates are
                        // counted more than once.
                        CharSequence toCompare = charSequence.subSequence(start, start+count);
                        ClipData primaryClip = tracker.clipboardManager.getPrimaryClip();
                        if (primaryClip.getItemCount() > 0) {
                            for (int index = 0; index < primaryClip.getItemCount(); index++) {
                                CharSequence text = primaryClip.getItemAt(index).getText();
                                // Items without text (a URI or an intent) cannot be the paste.
                                if (text == null) continue;
                                String clipboardContent = text.toString();
                                if (clipboardContent.equals(toCompare.toString())) {
                                    tracker.recordClipboardEvent(this.fieldName, 2, clipboardContent.length());
                                }
                            }
                        }
                    }
                } else if (delta < -1) {
                    tracker.lastDeleteTime = System.currentTimeMillis();
                }
            } catch (Throwable t) {
                MobileIntelligence.reportError(t);
            }
        }
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
    }
}
