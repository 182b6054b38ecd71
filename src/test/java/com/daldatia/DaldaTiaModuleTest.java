/*
 * Calls DaldaTiaModule the way React Native's JavaScript side would, against a local ApiServer.
 * Arguments are passed as JavaOnlyMaps, and a PromiseImpl captures the resolved value.
 * Arguments.createMap is shadowed so WritableMaps can be built on a plain JVM. Results are read
 * from the resolved maps, from MobileIntelligence state, and from the requests and event bodies
 * the server records. Success and failure both arrive through resolve, each as a map with a
 * message.
 */
package com.daldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.caltenor.ai.mdisdk.MobileIntelligence;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DaldaTiaModuleTest.NativeMaps.class)
public class DaldaTiaModuleTest {
    // The host's part: React Native's native map factory cannot load on a JVM, so it hands out
    // JavaOnlyMaps, on every thread (the submit callback runs on the SDK's worker).
    @Implements(Arguments.class)
    public static class NativeMaps {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    private ApiServer server;
    private DaldaTiaModule module;

    // The server starts in each test, as in ServerTestBase: its TLS then uses the security
    // providers of the test's environment, as the SDK's connections do.
    @Before
    public void setUp() throws Exception {
        ApiServer.trustItsCertificate();
        server = ApiServer.start(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplicationContext());
        // Marks the activity as resumed on the React context before the module is built on it.
        context.onHostResume(activity);
        module = new DaldaTiaModule(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JavaOnlyMap config(String sessionKey) {
        // Client ID, API host and pixel host are always set. sessionKey is left out when null, so
        // setupSDK's missing-key path can be tested.
        JavaOnlyMap config = JavaOnlyMap.of(
                "clientId", "client-1", "apiSubdomain", server.host(), "pixelSubdomain", server.host());
        if (sessionKey != null) {
            config.putString("sessionKey", sessionKey);
        }
        return config;
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s, idling the main looper so posted work runs. It
        // returns the final state instead of failing.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    // What the promise resolves with, as JavaScript would receive it.
    private static Object resolve(Consumer<Promise> call) throws InterruptedException {
        AtomicReference<Object> value = new AtomicReference<>();
        // Only a resolve callback is given, and it captures the first argument. A call that never
        // resolves leaves null after the wait.
        call.accept(new PromiseImpl(args -> value.set(args[0]), null));
        await(() -> value.get() != null);
        return value.get();
    }

    private static String message(Consumer<Promise> call) throws InterruptedException {
        // Failures also resolve with a map, so a failure is checked through its message as well.
        return ((ReadableMap) resolve(call)).getString("message");
    }

    @Test
    public void setupSdkNeedsSessionKeyAndStartsTheSdk() throws Exception {
        // Without a sessionKey, setup resolves with a failure message instead of rejecting.
        assertEquals("Failed to initialize", message(p -> module.setupSDK(config(null), p)));

        ReadableMap done = (ReadableMap) resolve(p -> module.setupSDK(config("session-1"), p));
        assertTrue(done.getBoolean("success"));
        assertEquals("Initialized successfully", done.getString("message"));
        // isInitialized resolves with a Boolean, so it compares equal to true.
        assertEquals(true, resolve(module::isInitialized));
        assertEquals("session-1", MobileIntelligence.getSessionKey());
        assertTrue(await(() -> server.requests().stream().anyMatch(r -> r.startsWith("POST /v1/config"))));
    }

    @Test
    public void updateOptionsAppliesOnlyRequestedChanges() throws Exception {
        resolve(p -> module.setupSDK(config("session-2"), p));
        // An empty map changes nothing, and the module reports that through its message.
        assertEquals("No option changes requrested!", message(p -> module.updateOptions(new JavaOnlyMap(), p)));

        // A string is accepted for the children-compliance flag.
        JavaOnlyMap change = JavaOnlyMap.of("enableGooglePlayChildrenCompliance", "true");
        assertEquals("Options updated successfully", message(p -> module.updateOptions(change, p)));
        // The option changes asynchronously, so the test polls for it.
        assertTrue(await(() -> MobileIntelligence.getOptions().enableGooglePlayChildrenCompliance));
    }

    @Test
    public void customDataReachesTheSubmittedPayload() throws Exception {
        resolve(p -> module.setupSDK(config("session-3"), p));
        Thread.sleep(1100); // past the SDK's 1 s rate limit, so the data is really sent
        assertEquals("Custom data tracked successfully", message(p -> module.trackCustomData(JavaOnlyMap.of("cardHolder", "Jo"), p)));
        // A second value for the same field is tracked before the submit.
        resolve(p -> module.trackCustomData(JavaOnlyMap.of("cardHolder", "Jo Ann"), p));
        assertEquals("Event logged successfully", message(module::submitData));
        // Some submitted event must contain isUpsideDownWhileTyping and a ",4,cardHolder" record
        // for the tracked field.
        assertTrue(server.eventBodies().stream().anyMatch(b -> b.contains("isUpsideDownWhileTyping") && b.contains(",4,cardHolder")));
    }
}
