/*
 * Serves as a React Native native module, registered as "DaldaTia", that forwards JavaScript calls
 * to the MobileIntelligence SDK. setupSDK builds Options from a JavaScript config map and
 * initializes the SDK with the current activity. updateOptions later changes session-level
 * settings, the track methods forward user events, and submitData reports its result through an
 * SDK callback. Methods that take a Promise resolve it with a Response success flag and message
 * instead of rejecting it, so JavaScript callers must inspect that flag; isInitialized is the
 * exception and resolves a bare boolean.
 */
package com.daldatia;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.module.annotations.ReactModule;
import com.google.gson.Gson;
import com.caltenor.ai.mdisdk.MobileIntelligence;
import com.caltenor.ai.mdisdk.Options;
import com.caltenor.ai.mdisdk.SardineEnvironment;
import com.caltenor.ai.mdisdk.UpdateOptions;

@ReactModule(name = DaldaTiaModule.NAME)
public class DaldaTiaModule extends ReactContextBaseJavaModule {
    public static final String NAME = "DaldaTia";

    public DaldaTiaModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void trackCustomData(ReadableMap map, Promise promise) {
        try {
            // toHashMap turns the ReadableMap into nested Java maps and lists, which Gson
            // serializes into the JSON object string that the SDK receives.
            String json = new Gson().toJson(map.toHashMap());
            MobileIntelligence.trackCustomData(json);
            promise.resolve(new Response(true, "Custom data tracked successfully").getObject());
        } catch (Throwable error) {
            // Any Throwable, including failures inside the SDK, becomes a resolved failure
            // Response, so this promise never rejects.
            promise.resolve(new Response(false, "Failed to track custom data").getObject());
        }
    }

    @ReactMethod
    public void trackTextChange(String identifier, String text) {
        // The three track methods return nothing to JavaScript and do not catch exceptions from
        // the SDK.
        MobileIntelligence.trackTextChange(identifier, text);
    }

    @ReactMethod
    public void trackFocusChange(String identifier, boolean gainFocus) {
        MobileIntelligence.trackFocusChange(identifier, gainFocus);
    }

    @ReactMethod
    public void trackPage(String pageId) {
        MobileIntelligence.trackPage(pageId);
    }

    @ReactMethod
    public void setupSDK(
            ReadableMap config,
            Promise promise
    ) {
        try {
            // Both clientId and sessionKey are required; if either is missing, the promise
            // resolves with a failure without touching the SDK.
            if (!config.hasKey("clientId") || !config.hasKey("sessionKey")) {
                promise.resolve(new Response(false, "Failed to initialize").getObject());
                return;
            }

            // The platform is always ReactNativeExpo, whatever the config contains.
            Options.Builder builder =
                    new Options.Builder()
                            .setClientID(config.getString("clientId"))
                            .setPlatform(Options.SourcePlatform.ReactNativeExpo)
                            .setSessionKey(config.getString("sessionKey"));

            // Only the exact string "production" selects PRODUCTION; any other value, including
            // "Production", selects SANDBOX. An absent key leaves the builder's own default in
            // place.
            if (config.hasKey("environment")) {
                if (config.getString("environment").equals("production")) {
                    builder = builder.setEnvironment(SardineEnvironment.PRODUCTION);
                } else {
                    builder = builder.setEnvironment(SardineEnvironment.SANDBOX);
                }
            }

            if (config.hasKey("userIdHash")) {
                builder = builder.setUserIDHash(config.getString("userIdHash"));
            }

            if (config.hasKey("flow")) {
                builder = builder.setFlow(config.getString("flow"));
            }

            // A value of the wrong type makes the ReadableMap getter throw, and the outer catch
            // reports that as "setupSDK failed".
            if (config.hasKey("enableFieldTracking")) {
                builder = builder.enableFieldTracking(config.getBoolean("enableFieldTracking"));
            }

            if (config.hasKey("enableBehaviorBiometrics")) {
                builder = builder.enableBehaviorBiometrics(config.getBoolean("enableBehaviorBiometrics"));
            }

            // As with environment, only the exact string "eu" selects EU, and any other string
            // falls back to DEFAULT.
            if (config.hasKey("region")) {
                if (config.getString("region").equals("eu")) {
                    builder = builder.setRegion(Options.Region.EU);
                } else {
                    builder = builder.setRegion(Options.Region.DEFAULT);
                }
            }

            if (config.hasKey("apiSubdomain")) {
                builder = builder.setApiSubdomain(config.getString("apiSubdomain"));
            }

            if (config.hasKey("pixelSubdomain")) {
                builder = builder.setPixelSubdomain(config.getString("pixelSubdomain"));
            }

            if (config.hasKey("enableGooglePlayChildrenCompliance")) {
                builder =
                        builder.enableGooglePlayChildrenCompliance(
                                config.getBoolean("enableGooglePlayChildrenCompliance"));
            }

            Options options = builder.build();

            // The SDK receives whatever activity is current when the call arrives, which can be
            // null if no activity is attached.
            MobileIntelligence.init(this.getCurrentActivity(), options);
            promise.resolve(new Response(true, "Initialized successfully").getObject());
        } catch (Throwable error) {
            promise.resolve(new Response(false, "setupSDK failed").getObject());
        }
    }


    @ReactMethod
    public void updateOptions(ReadableMap options, Promise promise) {
        try {
            String flow = options.getString("flow");
            String sessionKey = options.getString("sessionKey");
            String userIdHash = options.getString("userIdHash");
            String parentSessionKey = options.getString("parentSessionKey");

            // Each string option counts as a requested change only when it is non-null, and each
            // accepted option sets changeRequested.
            UpdateOptions.Builder builder = new UpdateOptions.Builder();
            boolean changeRequested = false;

            if (sessionKey != null) {
                builder.setSessionKey(sessionKey);
                changeRequested = true;
            }

            if (flow != null) {
                builder.setFlow(flow);
                changeRequested = true;
            }

            if (userIdHash != null) {
                builder.setUserIDHash(userIdHash);
                changeRequested = true;
            }

            if (parentSessionKey != null) {
                builder.setParentSessionKey(parentSessionKey);
                changeRequested = true;
            }

            if (options.hasKey("enableGooglePlayChildrenCompliance")) {
                boolean isChildDirected = false;
                // Both a boolean and a string are accepted. A string goes through
                // Boolean.parseBoolean, so only "true" in any letter case gives true and "yes"
                // gives false. Any other type resolves a failure and returns before the SDK is
                // called.
                switch (options.getType("enableGooglePlayChildrenCompliance")) {
                    case Boolean -> {
                        isChildDirected = options.getBoolean("enableGooglePlayChildrenCompliance");
                    }
                    case String -> {
                        isChildDirected =
                                Boolean.parseBoolean(options.getString("enableGooglePlayChildrenCompliance"));
                    }
                    default -> {
                        promise.resolve(
                                new Response(
                                        false,
                                        "Faild to update options. enableGooglePlayChildrenCompliance accepts only boolean value")
                                        .getObject());
                        return;
                    }
                }
                builder.setEnableGooglePlayChildrenCompliance(isChildDirected);
                changeRequested = true;
            }

            // If nothing was requested, the promise resolves with a failure and
            // MobileIntelligence.updateOptions is never called.
            if (!changeRequested) {
                promise.resolve(new Response(false, "No option changes requrested!").getObject());
                return;
            }

            UpdateOptions updateOptions = builder.build();
            MobileIntelligence.updateOptions(updateOptions);
            promise.resolve(new Response(true, "Options updated successfully").getObject());
        } catch (Throwable error) {
            promise.resolve(new Response(false, "Failed to update options").getObject());
        }
    }

    @ReactMethod
    public void isInitialized(Promise promise) {
        // Unlike the other methods, this resolves the raw boolean rather than a Response object.
        promise.resolve(MobileIntelligence.isInitialized());
    }

    @ReactMethod
    public void submitData(Promise promise) {
        try {
            // The promise is settled later from the callback, and onSuccess ignores the response
            // content. Only a synchronous throw from submitData reaches the catch below.
            MobileIntelligence.submitData(
                    new MobileIntelligence.Callback<>() {
                        @Override
                        public void onSuccess(MobileIntelligence.SubmitResponse response) {
                            promise.resolve(new Response(true, "Event logged successfully").getObject());
                        }

                        @Override
                        public void onError(Exception e) {
                            promise.resolve(new Response(false, "Failed to log event").getObject());
                        }
                    });

        } catch (Throwable error) {
            promise.resolve(new Response(false, "Failed to submit data").getObject());
        }
    }
}
