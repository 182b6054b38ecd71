/*
 * Holds the settings of one SDK session in public, mutable fields that the SDK reads directly.
 * Builder fills a single Options through chained setters and returns that same object from build.
 * Several fields have no setter (dnsSubdomain, baseUrl, partnerId, parentSessionKey,
 * customOptions, enableClipboardTracking, manualFieldTracking), so callers assign them on the
 * built object. Field initializers set the defaults; because the class has a no-argument
 * constructor, Gson runs them, so a stored object that lacks a field restores it with its default.
 */
package com.caltenor.ai.mdisdk;

import java.util.Map;

/**
 * Settings for one SDK session. Fields are public so the SDK reads them directly; Gson
 * stores and restores the whole object.
 */
public class Options {
    public String clientID;
    public String sessionKey;
    public String flow;
    public String userId;
    public String partnerId;
    public String parentSessionKey;
    public Map<String, String> customOptions;
    /**
     * Starts as "" rather than null, and only direct assignment changes it.
     */
    public String dnsSubdomain = "";
    public String apiSubdomain;
    public String pixelSubdomain;
    public String baseUrl;
    /**
     * The defaults: DEFAULT region, PRODUCTION environment and the Android platform unless a
     * setter changes them.
     */
    public Region region = Region.DEFAULT;
    public SardineEnvironment environment = SardineEnvironment.PRODUCTION;
    public SourcePlatform platform = SourcePlatform.Android;
    /**
     * Behaviour biometrics and field tracking are on by default; clipboard tracking, manual field
     * tracking and the children-compliance flag are off.
     */
    public boolean enableBehaviorBiometrics = true;
    public boolean enableClipboardTracking = false;
    public boolean enableFieldTracking = true;
    public boolean manualFieldTracking = false;
    public boolean enableGooglePlayChildrenCompliance = false;

    public enum Region {
        DEFAULT, EU, CA, AU, IN
    }

    public enum SourcePlatform {
        /**
         * Android is the default; setPlatform selects ReactNativeExpo.
         */
        Android, ReactNativeExpo
    }

    public static class Builder {
        /**
         * One Options per Builder; every setter writes into it and returns the builder for
         * chaining.
         */
        private final Options options = new Options();

        public Options build() {
            // Returns the builder's own instance, not a copy, so setter calls after build still
            // change the returned object.
            return options;
        }

        public Builder setClientID(String clientID) {
            options.clientID = clientID;
            return this;
        }

        public Builder setSessionKey(String sessionKey) {
            options.sessionKey = sessionKey;
            return this;
        }

        public Builder setPlatform(SourcePlatform platform) {
            options.platform = platform;
            return this;
        }

        public Builder setEnvironment(SardineEnvironment environment) {
            options.environment = environment;
            return this;
        }

        public Builder setUserIDHash(String userIdHash) {
            // The hash is stored in userId; no field named userIdHash exists.
            options.userId = userIdHash;
            return this;
        }

        public Builder setFlow(String flow) {
            options.flow = flow;
            return this;
        }

        public Builder setRegion(Region region) {
            options.region = region;
            return this;
        }

        public Builder setApiSubdomain(String apiSubdomain) {
            options.apiSubdomain = apiSubdomain;
            return this;
        }

        public Builder setPixelSubdomain(String pixelSubdomain) {
            options.pixelSubdomain = pixelSubdomain;
            return this;
        }

        public Builder enableFieldTracking(boolean enable) {
            options.enableFieldTracking = enable;
            return this;
        }

        public Builder enableBehaviorBiometrics(boolean enable) {
            options.enableBehaviorBiometrics = enable;
            return this;
        }

        public Builder enableGooglePlayChildrenCompliance(boolean enable) {
            options.enableGooglePlayChildrenCompliance = enable;
            return this;
        }
    }
}
