/*
 * Wraps a caller's callback so the pending UpdateOptions are applied through
 * MobileIntelligence.applyUpdateOptions on both outcomes before the caller is told. On error, the
 * exception is also reported and forwarded; on success, the result is forwarded as a
 * SubmitResponse.
 */
package com.caltenor.ai.mdisdk;

public final class UpdateCallbackWrapper implements MobileIntelligence.Callback {
    public final UpdateOptions options;
    public final MobileIntelligence.Callback callback;

    public UpdateCallbackWrapper(UpdateOptions updateOptions, MobileIntelligence.Callback callback) {
        this.options = updateOptions;
        this.callback = callback;
    }

    @Override // com.caltenor.ai.mdisdk.MobileIntelligence.Callback
    public final void onError(Exception e) {
        MobileIntelligence.applyUpdateOptions(options, callback);
        MobileIntelligence.reportError(e);
        if (callback != null) {
            callback.onError(e);
        }
    }

    @Override // com.caltenor.ai.mdisdk.MobileIntelligence.Callback
    public final void onSuccess(Object result) {
        // The cast is outside the try, so a result of another type throws ClassCastException to
        // whoever called onSuccess instead of being reported.
        MobileIntelligence.SubmitResponse submitResponse = (MobileIntelligence.SubmitResponse) result;
        try {
            MobileIntelligence.applyUpdateOptions(options, callback);
            if (callback != null) {
                callback.onSuccess(submitResponse);
            }
        } catch (Throwable th) {
            MobileIntelligence.reportError(th);
        }
    }
}
