/*
 * Drives the SDK the way an app would, inside one Robolectric test. CheckoutActivity builds
 * Options that point every SDK host at the local ApiServer and calls init. The test then runs
 * submitData, updateOptions and fetchSessionKey one after another, and waits on each callback
 * before making the next call. At the end it prints the requests and event bodies the server
 * recorded. Each Printer owns a one-shot latch, and its await keeps running the main looper so
 * that callbacks posted there get delivered. The server has to be started and its certificate
 * trusted before startSdk runs.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.caltenor.ai.mdisdk.MobileIntelligence;
import com.caltenor.ai.mdisdk.Options;
import com.caltenor.ai.mdisdk.SardineEnvironment;
import com.caltenor.ai.mdisdk.SardineSessionKey;
import com.caltenor.ai.mdisdk.UpdateOptions;
import java.util.concurrent.CountDownLatch;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import standin.ApiServer;

/**
 * An app using the SDK, run under Robolectric against the stand-in API server:
 * mvn -B -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The app's checkout screen: starts the SDK when created. */
    public static class CheckoutActivity extends Activity {
        /**
         * Created in onCreate, so it exists only after the activity has been set up; the test
         * appends text to it as a user's typing.
         */
        EditText cardNumber;
        /**
         * Assigned by startSdk and read again by the test for fetchSessionKey, so it stays null
         * until startSdk has run.
         */
        Options options;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            cardNumber = new EditText(this);
            LinearLayout layout = new LinearLayout(this);
            layout.addView(cardNumber);
            setContentView(layout);
        }

        /**
         * Sends the API, pixel and DNS traffic to the same host so that every SDK request reaches
         * the local server; the callback receives the result of init.
         */
        void startSdk(String serverHost, MobileIntelligence.Callback<MobileIntelligence.SubmitResponse> callback) {
            options = new Options.Builder()
                    .setClientID("example-client")
                    .setSessionKey("example-session-1")
                    .setEnvironment(SardineEnvironment.SANDBOX)
                    .setApiSubdomain(serverHost)
                    .setPixelSubdomain(serverHost)
                    .build();
            // The Builder has no setter for dnsSubdomain, so it is assigned on the built object
            // before init receives it.
            options.dnsSubdomain = serverHost;
            MobileIntelligence.init(this, options, callback);
        }
    }

    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start(0);
        // As a device trusts the CA of its server.
        ApiServer.trustItsCertificate();
        // setup() takes the activity through create, start and resume, so onCreate has already
        // built cardNumber when startSdk and the typing use it.
        CheckoutActivity activity = Robolectric.buildActivity(CheckoutActivity.class).setup().get();

        Printer<MobileIntelligence.SubmitResponse> init = new Printer<>("init");
        activity.startSdk(server.host(), init);
        // Each call finishes before the next one starts, which keeps the server's records in a
        // known order.
        init.await();

        Thread.sleep(1000); // the user types; submitData sends at most once a second
        // Appending one character per call produces four separate edits of the field instead of a
        // single one.
        for (char c : "4111".toCharArray()) activity.cardNumber.append(String.valueOf(c));
        Printer<MobileIntelligence.SubmitResponse> submit = new Printer<>("submitData");
        MobileIntelligence.submitData(submit);
        submit.await();

        Printer<MobileIntelligence.SubmitResponse> update = new Printer<>("updateOptions");
        // The new session key triggers the restart that the wait further down counts on.
        MobileIntelligence.updateOptions(new UpdateOptions.Builder().setSessionKey("example-session-2").build(), update);
        update.await();

        Printer<SardineSessionKey> fetch = new Printer<>("fetchSessionKey");
        // Reuses the Options built in startSdk, so it depends on startSdk having run first.
        MobileIntelligence.fetchSessionKey(activity.options, fetch);
        fetch.await();

        // The restart after the new session key sends the device data again.
        for (int i = 0; i < 100 && server.eventBodies().size() < 3; i++) Thread.sleep(100);
        // The loop above ends at three bodies or after 100 × 100 ms, about ten seconds; this short
        // pause comes before the records are read.
        Thread.sleep(300);
        System.out.println("\nThe server received:");
        for (String request : server.requests()) System.out.println("  " + request);
        System.out.println("\nEvents posted to /v1/events/android-sdk:");
        for (String body : server.eventBodies()) {
            JSONObject event = new JSONObject(body);
            System.out.println("  client " + event.getJSONArray("client") + ", deviceToken " + event.getString("deviceToken"));
            JSONArray payload = event.getJSONArray("payload");
            StringBuilder keys = new StringBuilder();
            for (int i = 0; i < payload.length(); i++) {
                JSONArray entry = payload.getJSONArray(i);
                // An entry whose first element starts with "T" is printed whole, values included;
                // any other entry prints only that first element, so ["model", ...] shows as
                // model.
                keys.append(entry.getString(0).startsWith("T") ? entry.toString() : entry.getString(0)).append(' ');
            }
            System.out.println("  payload " + keys);
        }
        server.stop();
    }

    /** Prints each callback result. */
    static final class Printer<T> implements MobileIntelligence.Callback<T> {
        private final String call;
        private final CountDownLatch done = new CountDownLatch(1);

        Printer(String call) {
            this.call = call;
        }

        @Override
        public void onSuccess(T response) {
            // Only fetchSessionKey delivers a SardineSessionKey, and its key is printed; every
            // other call prints just "success".
            String text = response instanceof SardineSessionKey ? ((SardineSessionKey) response).getSessionKey() : "success";
            System.out.println(call + " -> onSuccess: " + text);
            done.countDown();
        }

        @Override
        public void onError(Exception e) {
            // An error also counts the latch down, so await returns on failure as well as success.
            System.out.println(call + " -> onError: " + e.getMessage());
            done.countDown();
        }

        /**
         * Has no timeout: it keeps looping until onSuccess or onError fires.
         */
        void await() throws InterruptedException {
            while (done.getCount() > 0) {
                // Under Robolectric the test thread is the main looper's thread, so work posted
                // there runs only when it is idled here; without this, a callback delivered on the
                // main thread would never arrive.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
    }
}
