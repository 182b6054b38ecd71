/*
 * Holds a set of session settings for an update, each of which may be left null. The flags are
 * Boolean objects, so each can be null as well as true or false. Instances come only from Builder,
 * because the constructor is private.
 */
package com.caltenor.ai.mdisdk;

public class UpdateOptions {
    public String flow;
    public String sessionKey;
    @Deprecated
    protected String userIDHash;
    protected String userId;
    protected String parentSessionKey;
    protected Boolean enableBehaviorBiometrics;
    protected Boolean enableClipboardTracking;
    protected Boolean enableGooglePlayChildrenCompliance;

    /**
     * The one user ID is stored in both userIDHash and userId, so the deprecated field and its
     * replacement always hold the same value.
     */
    private UpdateOptions(String flow, String sessionKey, String userIDHash, String parentSessionKey,
        Boolean enableBehaviorBiometrics, Boolean enableClipboardTracking, Boolean enableGooglePlayChildrenCompliance) {
        this.flow = flow;
        this.sessionKey = sessionKey;
        this.userIDHash = userIDHash;
        this.userId = userIDHash;
        this.parentSessionKey = parentSessionKey;
        this.enableBehaviorBiometrics = enableBehaviorBiometrics;
        this.enableClipboardTracking = enableClipboardTracking;
        this.enableGooglePlayChildrenCompliance = enableGooglePlayChildrenCompliance;
    }

    /**
     * Fields never set stay null. build copies the current values, so the builder can keep
     * producing instances after further setter calls.
     */
    public static class Builder {
        private String flow;
        private String sessionKey;
        private String userId;
        private String parentSessionKey;
        private Boolean enableBehaviorBiometrics;
        private Boolean enableClipboardTracking;
        private Boolean enableGooglePlayChildrenCompliance;


        public UpdateOptions build() {
            return new UpdateOptions(flow, sessionKey, userId, parentSessionKey, enableBehaviorBiometrics,
                    enableClipboardTracking, enableGooglePlayChildrenCompliance);
        }

        public Builder setEnableBehaviorBiometrics(Boolean enableBehaviorBiometrics) {
            this.enableBehaviorBiometrics = enableBehaviorBiometrics;
            return this;
        }

        public Builder setEnableClipboardTracking(Boolean enableClipboardTracking) {
            this.enableClipboardTracking = enableClipboardTracking;
            return this;
        }

        public Builder setEnableGooglePlayChildrenCompliance(Boolean enableGooglePlayChildrenCompliance) {
            this.enableGooglePlayChildrenCompliance = enableGooglePlayChildrenCompliance;
            return this;
        }

        public Builder setFlow(String flow) {
            this.flow = flow;
            return this;
        }

        public Builder setParentSessionKey(String parentSessionKey) {
            this.parentSessionKey = parentSessionKey;
            return this;
        }

        public Builder setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }

        /**
         * This setter and setUserId write the same field, so the later call wins. For example,
         * setUserId("a").setUserIDHash("b") builds with both userId and userIDHash equal to "b".
         */
        public Builder setUserIDHash(String userIdHash) {
            this.userId = userIdHash;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }
}
