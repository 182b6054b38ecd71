/*
 * Shared setup for SDK tests: each test gets a fresh ApiServer, a FormActivity holding one
 * EditText, and the SDK's statics reset. Setup first waits out submits and retry threads left by
 * earlier tests. Those threads outlive a test and would otherwise write into the next one. Helpers
 * build Options aimed at the server, run init to completion, poll while idling the main looper,
 * and read entries out of JSON event bodies. Result turns the SDK callback into a latch that tests
 * can wait on.
 */
package com.caltenor.ai.mdisdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import mdi.sdk.ConfigStore;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import standin.ApiServer;

/** An app screen with one text field, the stand-in API server, and SDK statics reset per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * Tests type into this field with append, and the typed keys appear in the submitted TKEYS
     * payload.
     */
    public static class FormActivity extends Activity {
        EditText field;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout layout = new LinearLayout(this);
            field = new EditText(this);
            layout.addView(field);
            setContentView(layout);
        }
    }

    ApiServer server;
    ActivityController<FormActivity> screen;
    FormActivity activity;

    @Before
    public void startServerAndResetSdk() throws Exception {
        ApiServer.trustItsCertificate();
        server = ApiServer.start(0);
        screen = Robolectric.buildActivity(FormActivity.class).setup();
        activity = screen.get();
        MobileIntelligence.isInitialized = false;
        MobileIntelligence.options = null;
        // Work that earlier tests left running would post into this test: let it fail now (no
        // options) and end the submit retries it left sleeping.
        SdkNetwork.retryCount = 5;
        // The SDK's worker threads are found by what their stacks are running, not by thread name.
        until("earlier tests' submits", () -> threadsIn("DataSubmitter").isEmpty());
        // retryCount is set back to 5 before each interrupt because a finishing retry resets it to
        // 0. Each woken retry then makes its last attempt and ends, and join waits for it up to 10
        // s.
        for (Thread retry : threadsIn("lambda$retrySubmit")) {
            SdkNetwork.retryCount = 5;
            retry.interrupt();
            retry.join(10_000);
        }
        MobileIntelligence.context = null;
        MobileIntelligence.reporter = null;
        MobileIntelligence.trackedActivities.clear();
        BehaviorTracker.getInstance().trackedFields.clear();
        MobileIntelligence.systemTimeMillisOfLastSubmitData = 0;
        MobileIntelligence.setLogLevel(SardineLogLevel.INFO);
        // Only after the old threads are gone is the counter returned to 0 for this test.
        SdkNetwork.retryCount = 0;
        ConfigStore.started.set(false);
    }

    /**
     * Returns every live thread with a stack frame whose class name joined to its method name
     * contains frame. For example, "lambda$retrySubmit" matches a lambda created in retrySubmit.
     */
    private static List<Thread> threadsIn(String frame) {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> (f.getClassName() + f.getMethodName()).contains(frame)))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Options pointing every SDK host at the stand-in; the session key is listed in src/test/resources/hosts. */
    Options options(String sessionKey) {
        Options options = new Options.Builder().setClientID("client-1").setSessionKey(sessionKey)
                .setApiSubdomain(server.host()).setPixelSubdomain(server.host()).build();
        // Set on the built object so the DNS ping also goes to the test server.
        options.dnsSubdomain = server.host();
        return options;
    }

    /** init as an app's first screen calls it, waiting for its callback to hear success. */
    void initAndWait(String sessionKey) {
        Result<MobileIntelligence.SubmitResponse> init = new Result<>();
        MobileIntelligence.init(activity, options(sessionKey), init);
        init.awaitSuccess();
    }

    /** Idles the main looper while waiting, as background work may post to it. */
    static void until(String what, BooleanSupplier condition) {
        // At most 600 rounds of 50 ms, about 30 s, before the assert below reports a timeout.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    JSONObject lastEvent() throws Exception {
        return new JSONObject(server.eventBodies().get(server.eventBodies().size() - 1));
    }

    /** Value of a [key, value] entry of the event's "client" or "payload" array, or null. */
    static String entry(JSONObject event, String array, String key) throws Exception {
        JSONArray entries = event.getJSONArray(array);
        for (int i = 0; i < entries.length(); i++) {
            // Each entry is a [key, value] array. optString gives null when the value is missing.
            if (entries.getJSONArray(i).getString(0).equals(key)) return entries.getJSONArray(i).optString(1, null);
        }
        return null;
    }

    /**
     * Both callbacks store their argument and count the one-shot latch down. volatile makes the
     * stored field visible to the test thread that waits.
     */
    static final class Result<T> implements MobileIntelligence.Callback<T> {
        final CountDownLatch done = new CountDownLatch(1);
        volatile T value;
        volatile Exception error;

        @Override
        public void onSuccess(T response) {
            value = response;
            done.countDown();
        }

        @Override
        public void onError(Exception e) {
            error = e;
            done.countDown();
        }

        /**
         * Polls through until so main-looper work keeps running while the callback is pending.
         */
        void await() {
            until("a callback", () -> done.getCount() == 0);
        }

        void awaitSuccess() {
            await();
            // The value must be set. A null success response fails here as well.
            assertNotNull("onSuccess expected, got " + error, value);
        }
    }
}
