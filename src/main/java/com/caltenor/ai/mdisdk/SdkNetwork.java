/*
 * Sends collected data to the backend over HttpURLConnection: a GET DNS ping, a GET pixel carrying
 * identifiers as query parameters, and a JSON POST of the buffered events. After a successful
 * submit, any new device token in the reply is saved and the BehaviorTracker, TouchTracker and
 * ScreenshotDetector buffers are emptied. A failed submit goes to retrySubmit, which resubmits on
 * a new thread with a growing delay; after five retries it stores the payload in the ConfigStore
 * backlog. retryCount and retryThread are static and shared by every submit.
 */
package com.caltenor.ai.mdisdk;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import mdi.sdk.TouchTracker;
import mdi.sdk.MapUtils;
import mdi.sdk.SardineLogger;
import mdi.sdk.HttpRequests;
import mdi.sdk.HttpResponse;
import mdi.sdk.NetworkException;
import mdi.sdk.CertificatePinner;
import mdi.sdk.ServerException;
import mdi.sdk.WrappedErrorException;
import mdi.sdk.ScreenshotDetector;
import mdi.sdk.ConfigStore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SdkNetwork {
    /**
     * The single instance only carries appContext; every method is static and reaches the context
     * through INSTANCE.
     */
    public static final SdkNetwork INSTANCE = new SdkNetwork();

    /**
     * The pixel, submit and backlog paths all read this context, so it must be set before any of
     * them run.
     */
    public Context appContext;

    /**
     * Handle of the most recently scheduled retry; it starts as an unstarted placeholder and is
     * replaced on each retry.
     */
    public static Thread retryThread = new Thread();
    /**
     * Counts retries in the current run of failures, shared by all submits. It is reset to 0 by a
     * successful submit that has a callback, or when the limit sends the payload to the backlog.
     */
    public static int retryCount = 0;

    /**
     * Sends a GET to the URI UrlBuilder.buildBgUri derives from clientDataId and the options. A
     * non-200 reply is reported with its status and x-request-id header. Every failure, including
     * null options caught by assertNotNull, is reported instead of thrown.
     */
    public static void sendDnsPing(String clientDataId) {
        try {
            Options options = MobileIntelligence.getOptions();
            MobileIntelligence.assertNotNull(options, "Options should not be null");

            URL bgUrl = new URL(UrlBuilder.buildBgUri(clientDataId, options).build().toString());
            HttpURLConnection urlConnection = (HttpURLConnection) bgUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("X-SDK-VERSION", "1.3.0");
            // Tags this thread's sockets so TrafficStats accounts the ping on its own; the pixel
            // uses 112 and the submit 111.
            TrafficStats.setThreadStatsTag(110);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String reqId = urlConnection.getHeaderField("x-request-id");
                MobileIntelligence.reportError(new Exception("error from DNS : " + responseCode + " | " + reqId));
            }
        } catch (Throwable t) {
            MobileIntelligence.reportError(t);
        }
    }

    /**
     * Reads appContext while holding the class monitor; lockContext takes the same monitor again,
     * which Java allows because monitors are reentrant.
     */
    public static synchronized Context getAppContext(){
        lockContext();
        return INSTANCE.appContext;
    }

    public static synchronized void lockContext() {}

    /**
     * Builds the pixel query from the options, the advertisingId in
     * DeviceInfoCollector.advertisingInfo (or an empty string when absent), the Android ID and the
     * stored device token. Any exception is reported rather than thrown.
     */
    public static void sendPixel() {
        try {
            Options options = MobileIntelligence.getOptions();
            MobileIntelligence.assertNotNull(options, "Options should not be null");

            Uri.Builder pixelUriBuilder = UrlBuilder.buildPixelUri(options)
                    .appendQueryParameter("sessionKey", options.sessionKey)
                    .appendQueryParameter("clientId", options.clientID)
                    .appendQueryParameter("flow", options.flow)
                    .appendQueryParameter("os", "android")
                    .appendQueryParameter("userIdHash", options.userId)
                    .appendQueryParameter("app", "true")
                    .appendQueryParameter("advertisingId",
                            DeviceInfoCollector.advertisingInfo.containsKey("advertisingId") ? (String) DeviceInfoCollector.advertisingInfo.get("advertisingId") : "")
                    .appendQueryParameter("androidId", DeviceInfoCollector.getAndroidId(INSTANCE.appContext))
                    .appendQueryParameter("deviceToken", ConfigStore.lazyInstance.getValue().loadDeviceToken(getAppContext()));

            URL pixelUrl = new URL(pixelUriBuilder.build().toString());
            HttpURLConnection urlConnection = (HttpURLConnection) pixelUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("X-SDK-VERSION", "1.3.0");
            // No request body: output on a GET would turn it into a POST.
            urlConnection.setDoOutput(false);
            TrafficStats.setThreadStatsTag(112);
            // Pins are installed before getResponseCode opens the connection. Because of the cast,
            // a pixel URI that is not https throws ClassCastException, which is caught and
            // reported.
            CertificatePinner.enforcePins((HttpsURLConnection) urlConnection);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Only codes 501 to 599 are reported; 500, 4xx and other non-200 codes pass
                // silently.
                if (responseCode > 500 && responseCode < 600) {
                    String reqId = urlConnection.getHeaderField("x-request-id");
                    MobileIntelligence.reportError(new Exception("error from pixel : " + responseCode + " | " + reqId));
                }
            }
        } catch (Throwable t) {
            MobileIntelligence.reportError(t);
        }
    }

    /**
     * Posts the buffered payload. Server, I/O and other failures go to retrySubmit, a
     * NetworkException is only reported, and a WrappedErrorException propagates to the caller.
     */
    public static void submitData(Map data, MobileIntelligence.Callback callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            // client is a list of [key, value] arrays from buildClientInfo; payload is the data
            // map as converted by MapUtils.toJsonArray.
            jsonObject.put("client", buildClientInfo());
            jsonObject.put("deviceToken", ConfigStore.getInstance().loadDeviceToken(getAppContext()));
            jsonObject.put("payload", MapUtils.toJsonArray(data));

            String jsonString = jsonObject.toString();

            // The payload is broadcast only in the sample app and only after a field's text was
            // exactly "mdisig", which sets mdisigSeen. setPackage limits delivery to receivers in
            // this app's own package.
            boolean isSardineDemoApp = getAppContext().getPackageName().equals("com.caltenor.ai.mdisample");
            if (BehaviorTracker.getInstance().mdisigSeen && isSardineDemoApp) {
                Intent intent = new Intent("debug_payload");
                intent.putExtra("payload", jsonString);
                intent.setPackage(getAppContext().getPackageName());
                getAppContext().sendBroadcast(intent);
            }

            TrafficStats.setThreadStatsTag(111);
            long startTime = System.currentTimeMillis();
            HttpResponse response = HttpRequests.postRequest(
                    UrlBuilder.buildEventsUrl(MobileIntelligence.getOptions()),
                    jsonString,
                    MobileIntelligence.getOptions().clientID,
                    true
            );
            String responseBody = response.body;
            // duration covers only the POST; the logged responseTime instead counts from
            // MobileIntelligence.systemTimeMillisOfLastSubmitData.
            long duration = System.currentTimeMillis() - startTime;
            // A refused submit is retried like any other failure, so its payload is kept.
            if (response.getStatusCode() >= 400) {
                throw new ServerException("error from submit : " + response.getStatusCode());
            }

            // With a null callback, a successful reply is not parsed, the buffers are not cleared
            // and retryCount is not reset.
            if (callback != null) {
                handleDeviceToken(responseBody);

                try {
                    // Buffers are emptied only after a status below 400, so a failed submit leaves
                    // them in place.
                    clearPendingData();
                    SardineLogger.verbose("Submit Data completed successfully. (responseTime: "
                            + (System.currentTimeMillis() - MobileIntelligence.systemTimeMillisOfLastSubmitData)
                            + "ms, networkTime: " + duration + "ms)");
                    callback.onSuccess(new MobileIntelligence.SubmitResponse());
                    retryCount = 0;

                    ConfigStore.getInstance().clearPayloadBacklog(INSTANCE.appContext);
                } catch (Error e) {
                    throw new WrappedErrorException(e);
                }
            }
        } catch (WrappedErrorException e) {
            throw e;
        } catch (ServerException e) {
            retrySubmit(data,callback,e);
        } catch (NetworkException e) {
            MobileIntelligence.reportError(e);
        } catch (IOException e) {
            retrySubmit(data,callback,e);
        } catch (Throwable e) {
            retrySubmit(data,callback,e);
        }
    }

    /**
     * Trace: the first failure raises retryCount from 0 to 1, so the new thread waits 2^1 × 1000 =
     * 2000 ms; the fifth retry waits 32000 ms. The next failure finds retryCount at 5, resets it,
     * backlogs the payload, reports the error and still calls onSuccess with a new SubmitResponse.
     */
    public static void retrySubmit(Map data,MobileIntelligence.Callback callback,Throwable e) {
        if (retryCount < 5) {
            retryCount++;
            // retry after an exponentially growing delay
            retryThread = new Thread(()->{
                synchronized (retryThread) {
                    try {
                        // retryCount is read when this thread runs, so an increment from another
                        // failing submit in between lengthens the delay.
                        Thread.sleep((long)(Math.pow(2,retryCount) * 1000));
                    } catch (InterruptedException ex) {
                    } finally {
                        try {
                            // Resubmits even if the sleep was interrupted. A WrappedErrorException is
                            // dropped because no caller waits on this thread.
                            submitData(data,callback);
                        } catch (WrappedErrorException wrappedError) {
                        }
                    }
                }
            });
            retryThread.start();
        }else {
            retryCount = 0;
            ConfigStore.lazyInstance.getValue().addPayloadBacklog(INSTANCE.appContext,data);
            MobileIntelligence.reportError(e);
            if (callback != null) {
                try {
                    callback.onSuccess(new MobileIntelligence.SubmitResponse());
                } catch (Error e2) {
                    MobileIntelligence.reportError(e2);
                }
            }
        }
    }

    /**
     * Saves the reply's deviceToken only when it is non-empty and differs from the stored one; a
     * null or empty body is skipped. Invalid JSON is reported, not thrown, so it cannot turn a
     * successful submit into a retry.
     */
    public static void handleDeviceToken(String responseString) {
        try {
            String storedDeviceToken = ConfigStore.lazyInstance.getValue().loadDeviceToken(getAppContext());

            if (responseString != null && responseString.length() > 0) {
                JSONObject response = new JSONObject(responseString);
                if (response.has("deviceToken")) {
                    String newDeviceToken = response.getString("deviceToken");

                    if (newDeviceToken.length() > 0 && !newDeviceToken.equals(storedDeviceToken)) {
                        ConfigStore.lazyInstance.getValue().saveDeviceToken(getAppContext(), newDeviceToken);
                    }
                }
            }
        } catch (Throwable e) {
            MobileIntelligence.reportError(e);
        }
    }

    /**
     * Empties the tracker's key, focus and field collections, both TouchTracker buffers and the
     * screenshot lists. A following submit therefore carries only events gathered after this
     * point.
     */
    public static void clearPendingData() {
        BehaviorTracker tracker = BehaviorTracker.getInstance();

        //Clear event data
        tracker.keyEvents.clear();
        tracker.focusEvents.clear();
        tracker.trackedFields.clear();
        TouchTracker touchTracker;
        synchronized (TouchTracker.class) {
            touchTracker = TouchTracker.instance;
        }
        touchTracker.touchBuffer.setLength(0);
        touchTracker.gestureBuffer.setLength(0);

        //clear screenshot info
        ScreenshotDetector.screenshotNames.clear();
        ScreenshotDetector.screenshotTimes.clear();
    }

    /**
     * Each entry is a two-element [key, value] array. With options there are seven keys, including
     * customOptions and dnsSubdomain; without options there are five keys with empty values.
     * revision and time are always appended, so the list has 9 or 7 entries.
     */
    public static JSONArray buildClientInfo() {
        JSONArray clientInfo = new JSONArray();

        if (MobileIntelligence.getOptions() != null) {
            clientInfo.put(new JSONArray(Arrays.asList("sessionKey", MobileIntelligence.options.sessionKey)));
            clientInfo.put(new JSONArray(Arrays.asList("clientId", MobileIntelligence.options.clientID)));
            clientInfo.put(new JSONArray(Arrays.asList("flow", MobileIntelligence.options.flow)));
            clientInfo.put(new JSONArray(Arrays.asList("partnerId", MobileIntelligence.options.partnerId)));
            clientInfo.put(new JSONArray(Arrays.asList("parentSessionKey", MobileIntelligence.options.parentSessionKey)));
            clientInfo.put(new JSONArray(Arrays.asList("customOptions", MobileIntelligence.options.customOptions)));
            clientInfo.put(new JSONArray(Arrays.asList("dnsSubdomain", MobileIntelligence.options.dnsSubdomain)));
        } else {
            clientInfo.put(new JSONArray(Arrays.asList("sessionKey", "")));
            clientInfo.put(new JSONArray(Arrays.asList("clientId", "")));
            clientInfo.put(new JSONArray(Arrays.asList("flow", "")));
            clientInfo.put(new JSONArray(Arrays.asList("partnerId", "")));
            clientInfo.put(new JSONArray(Arrays.asList("parentSessionKey", "")));
        }

        clientInfo.put(new JSONArray(Arrays.asList("revision", "2020-07-07.0.1.3.0")));
        // Current epoch milliseconds, converted to a string.
        clientInfo.put(new JSONArray(Arrays.asList("time", "" + Calendar.getInstance().getTime().getTime())));

        return clientInfo;
    }
}
