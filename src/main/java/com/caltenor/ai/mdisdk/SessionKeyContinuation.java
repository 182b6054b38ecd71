/*
 * Bridges a Kotlin suspend call to a MobileIntelligence.Callback. resumeWith gets the outcome: a
 * SardineSessionKey goes to onSuccess, and any other value, a failed Result included, goes to
 * onError with a fixed "Failed to fetch sessionKey" exception.
 */
package com.caltenor.ai.mdisdk;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class SessionKeyContinuation implements Continuation<Object> {
    public final MobileIntelligence.Callback callback;

    public SessionKeyContinuation(MobileIntelligence.Callback callback) {
        this.callback = callback;
    }

    @Override // kotlin.coroutines.Continuation
    public final CoroutineContext getContext() {
        // No dispatcher is supplied, so the callback runs on whichever thread resumes the
        // continuation.
        return EmptyCoroutineContext.INSTANCE;
    }

    @Override // kotlin.coroutines.Continuation
    public final void resumeWith(Object result) {
        try {
            if(result instanceof SardineSessionKey){
                callback.onSuccess((SardineSessionKey) result);
            }
            else{
                callback.onError(new Exception("Failed to fetch sessionKey"));
            }
        } catch (Exception e) {
            // A failure inside the caller's own handler is reported, not turned into onError.
            MobileIntelligence.reportError(e);
        }
    }
}
