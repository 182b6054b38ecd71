/*
 * Runs the SDK end to end against the ApiServer that ServerTestBase starts, and checks what
 * reaches it: config fetch, pixel and DNS pings, device-data events, session keys, error reports,
 * pinning, retries and the backlog. Each test calls the public MobileIntelligence methods and
 * waits on a Result callback. It then inspects server.requests(), server.eventBodies() or
 * server.errorReports(). Some tests set package statics such as SdkNetwork.retryCount to steer
 * retries. ServerTestBase puts those statics back before the next test.
 */
package com.caltenor.ai.mdisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import mdi.sdk.CertificatePinner;
import mdi.sdk.ConfigStore;
import mdi.sdk.HttpRequests;
import mdi.sdk.PinningException;
import mdi.sdk.ValidationException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SdkPipelineTest extends ServerTestBase {

    /**
     * Counts recorded request lines that begin with prefix. For example, "GET /bg.png" counts one
     * per pixel fetch.
     */
    private int count(String prefix) {
        return (int) server.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * True when any log line under the SDK's tag has exactly that priority and contains text. Used
     * to see which levels setLogLevel lets through.
     */
    private static boolean logged(int priority, String text) {
        return ShadowLog.getLogsForTag("SardineSDK").stream().anyMatch(l -> l.type == priority && l.msg.contains(text));
    }

    @Test
    public void initFetchesConfigSendsPixelDnsPingAndDeviceData() throws Exception {
        Result<MobileIntelligence.SubmitResponse> noOptions = new Result<>();
        // Null options must reach onError with a ValidationException rather than throw out of
        // init.
        MobileIntelligence.init(activity.getApplication(), null, noOptions);
        noOptions.await();
        assertTrue(String.valueOf(noOptions.error), noOptions.error instanceof ValidationException);

        initAndWait("session-1");

        List<String> requests = server.requests();
        // The config POST must be the very first request the server records.
        assertEquals("POST /v1/config", requests.get(0));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("GET /v1/b.png?sessionKey=session-1&clientId=client-1")));
        assertEquals(1, count("GET /bg.png"));
        JSONObject event = lastEvent();
        assertEquals("session-1", entry(event, "client", "sessionKey"));
        assertEquals("1.3.0", entry(event, "payload", "sdkVersion"));
        assertEquals(activity.getPackageName(), entry(event, "payload", "appName"));
    }

    @Test
    public void submitDataSendsBehaviourLogsStoresTokenAndIsRateLimited() throws Exception {
        initAndWait("session-1");
        String token = ConfigStore.getInstance().loadDeviceToken(activity);
        // Init has already stored a device token. The submitted event must carry this same value.
        assertTrue(token.startsWith("dt-"));
        activity.field.append("4");
        activity.field.append("2");

        Result<MobileIntelligence.SubmitResponse> first = new Result<>();
        MobileIntelligence.submitData(first);
        first.awaitSuccess();
        // Two event bodies: the one init sent, plus this submit.
        assertEquals(2, server.eventBodies().size());
        JSONObject event = lastEvent();
        assertEquals(token, event.getString("deviceToken"));
        // Two typed characters give three "|"-separated TKEYS parts. Sending also empties the
        // tracker's key log.
        assertEquals(3, entry(event, "payload", "TKEYS").split("\\|").length);
        assertEquals("", BehaviorTracker.getInstance().getKeyLog());

        Result<MobileIntelligence.SubmitResponse> second = new Result<>();
        MobileIntelligence.submitData(second);
        second.awaitSuccess();
        // A submit inside the rate-limit window still calls onSuccess but sends nothing, so the
        // count stays at 2.
        assertEquals(2, server.eventBodies().size());
    }

    @Test
    public void submitToDownServerRetriesThenKeepsPayloadInBacklog() throws Exception {
        initAndWait("session-1");
        server.stop();
        // Starting at 4 makes the failed send schedule the fifth and last retry. The test then
        // interrupts that retry instead of waiting out its delay.
        SdkNetwork.retryCount = 4;
        Thread earlier = SdkNetwork.retryThread;

        Result<MobileIntelligence.SubmitResponse> submit = new Result<>();
        MobileIntelligence.submitData(submit);
        // A retry thread different from the one captured earlier shows the fifth retry has been
        // scheduled.
        until("the fifth retry", () -> SdkNetwork.retryThread != earlier && SdkNetwork.retryThread.isAlive());
        assertEquals(5, SdkNetwork.retryCount);
        // The callback has not fired yet: the submit stays pending while a retry is outstanding.
        assertEquals(1, submit.done.getCount());
        SdkNetwork.retryThread.interrupt(); // ends its 32 s wait: the retry runs at once

        submit.awaitSuccess();
        // Once the last attempt fails, the counter returns to 0. The caller still gets onSuccess,
        // and the payload is stored as the single backlog entry.
        assertEquals(0, SdkNetwork.retryCount);
        ArrayList<String> backlog = ConfigStore.getInstance().loadPayloadBacklog(activity);
        assertEquals(1, backlog.size());
        assertTrue(backlog.get(0).contains("TKEYS"));
    }

    @Test
    public void submitRefusedByTheServerIsKeptInTheBacklog() throws Exception {
        initAndWait("session-1");
        // The stand-in refuses unknown paths with an empty 404: its status reaches the caller.
        assertEquals(404, HttpRequests.postRequest("https://" + server.host() + "/refused", "{}", "client-1", false).getStatusCode());

        // Sending events to a path the server refuses makes the event POST come back with that
        // 404.
        MobileIntelligence.getOptions().apiSubdomain = server.host() + "/refused";
        SdkNetwork.retryCount = 5; // no retry left: a refused payload goes straight to the backlog
        Result<MobileIntelligence.SubmitResponse> submit = new Result<>();
        MobileIntelligence.submitData(submit);
        submit.awaitSuccess();
        assertEquals(1, ConfigStore.getInstance().loadPayloadBacklog(activity).size());
    }

    @Test
    public void updateOptionsWithNewKeyMakesOldKeyTheParent() throws Exception {
        initAndWait("session-1");

        Result<MobileIntelligence.SubmitResponse> update = new Result<>();
        // Only the session key changes. The update's own callback must succeed.
        MobileIntelligence.updateOptions(new UpdateOptions.Builder().setSessionKey("session-2").build(), update);
        update.awaitSuccess();
        // The callback can fire before the restarted session's device data is sent, so the test
        // polls for the third event body.
        until("the restarted session's device data", () -> server.eventBodies().size() == 3);

        JSONObject event = lastEvent();
        assertEquals("session-2", entry(event, "client", "sessionKey"));
        assertEquals("session-1", entry(event, "client", "parentSessionKey"));
        assertEquals("1.3.0", entry(event, "payload", "sdkVersion"));
        assertEquals(1, count("POST /v1/config")); // the restart uses the cached config
        // The pixel ping is sent again on restart, so it appears twice.
        assertEquals(2, count("GET /bg.png"));
    }

    @Test
    public void fetchSessionKeyAnswersTheServersKeyOrFails() {
        Result<SardineSessionKey> ok = new Result<>();
        MobileIntelligence.fetchSessionKey(options("session-1"), ok);
        ok.awaitSuccess();
        assertTrue(ok.value.getSessionKey().startsWith("sk-"));

        Options noClient = options("session-1");
        // An empty client ID makes the fetch fail with a fixed message. The count below shows the
        // failing request still reached the server.
        noClient.clientID = "";
        Result<SardineSessionKey> failed = new Result<>();
        MobileIntelligence.fetchSessionKey(noClient, failed);
        failed.await();
        assertEquals("Failed to fetch sessionKey", failed.error.getMessage());
        assertEquals(2, count("POST /v1/session-keys"));
    }

    @Test
    public void pinnedHostConnectsOnlyWithAMatchingPin() throws Exception {
        String url = "https://" + server.host() + "/v1/config";
        // Loads the server's own certificate from the PKCS12 file so the test can compute the pin
        // that really matches.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin/localhost.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        // A pin is the Base64 of the SHA-256 digest of the certificate's encoded public key.
        String pin = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(keys.getCertificate("localhost").getPublicKey().getEncoded()));
        try {
            // With a non-matching pin, postRequest throws PinningException and the server records
            // no request.
            CertificatePinner.INSTANCE.getPinnedHosts().put("localhost",
                    new ArrayList<>(Collections.singletonList("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")));
            assertThrows(PinningException.class, () -> HttpRequests.postRequest(url, "{}", "client-1", false));
            assertEquals(0, server.requests().size());

            CertificatePinner.INSTANCE.getPinnedHosts().put("localhost", new ArrayList<>(Collections.singletonList(pin)));
            assertEquals(200, HttpRequests.postRequest(url, "{}", "client-1", false).getStatusCode());
            assertEquals(1, server.requests().size());
        } finally {
            // Pinned hosts live on a shared singleton. Clearing them in finally keeps later tests
            // unpinned even when an assertion fails.
            CertificatePinner.INSTANCE.getPinnedHosts().clear();
        }
    }

    @Test
    public void reportErrorSendsEventToConfigsErrorStore() throws Exception {
        initAndWait("session-1");
        // The report is sent in the background, so the test polls the server's error store for it.
        MobileIntelligence.reportError(new IllegalStateException("card declined"));

        until("the error event", () -> server.errorReports().stream().anyMatch(r -> r.contains("card declined")));
        JSONObject report = new JSONObject(server.errorReports().stream().filter(r -> r.contains("card declined")).findFirst().get());
        assertEquals(IllegalStateException.class.getName(), report.getString("type"));
        assertEquals("1.3.0", report.getString("sdkVersion"));
        assertEquals("client-1", report.getString("clientID"));
        assertEquals("session-1", report.getString("sessionKey"));
        // The exception was created in this test, so its stack names this class.
        assertTrue(report.getString("stack").contains("SdkPipelineTest"));
    }

    @Test
    public void gettersBeforeAndAfterInit() {
        // Before init, the getters return false or null, while getSessionKey throws
        // NullPointerException.
        assertFalse(MobileIntelligence.isInitialized());
        assertNull(MobileIntelligence.getOptions());
        assertNull(MobileIntelligence.getContext());
        assertThrows(NullPointerException.class, MobileIntelligence::getSessionKey);

        initAndWait("session-1");
        assertTrue(MobileIntelligence.isInitialized());
        assertEquals("client-1", MobileIntelligence.getOptions().clientID);
        assertSame(activity.getApplicationContext(), MobileIntelligence.getContext());
        assertEquals("session-1", MobileIntelligence.getSessionKey());
        // getPayload returns an empty string and also files an error report, which the next line
        // waits for.
        assertEquals("", MobileIntelligence.getPayload());
        until("the getPayload report", () -> server.errorReports().stream().anyMatch(r -> r.contains("getPayload() method called")));
        Result<MobileIntelligence.SilentAuthResponse> auth = new Result<>();
        MobileIntelligence.silentAuth("token", auth);
        auth.awaitSuccess();
    }

    @Test
    public void setLogLevelGovernsWhatTheSdkLogs() {
        initAndWait("session-1");
        // At the INFO level ServerTestBase sets, init's debug message is not logged.
        assertFalse(logged(Log.DEBUG, "successfully fetched remote config"));

        MobileIntelligence.setLogLevel(SardineLogLevel.VERBOSE);
        Result<MobileIntelligence.SubmitResponse> submit = new Result<>();
        MobileIntelligence.submitData(submit);
        submit.awaitSuccess();
        assertTrue(logged(Log.VERBOSE, "Submit Data completed successfully"));

        MobileIntelligence.setLogLevel(SardineLogLevel.ERROR);
        // A null callback is accepted. This call comes right after the last submit, so it is rate
        // limited: the warning is dropped at ERROR and logged at WARN.
        MobileIntelligence.submitData(null);
        assertFalse(logged(Log.WARN, "SubmitData called too frequently"));
        MobileIntelligence.setLogLevel(SardineLogLevel.WARN);
        MobileIntelligence.submitData(null);
        assertTrue(logged(Log.WARN, "SubmitData called too frequently"));
        assertNotEquals(0, server.eventBodies().size());
    }
}
