package example;

import android.app.Activity;
import com.daldatia.DaldaTiaModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import expo.modules.sardineexpoconfig.SardineExpoConfigModule;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.ApiServer;

/**
 * Does a React Native host's part for the SDK's module, under Robolectric, against the stand-in
 * API server, and reads the Expo module's registered name. Run it with
 * mvn -B -q test -Dtest=ReactNativeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactNativeExample.NativeMaps.class)
public class ReactNativeExample {
    // React Native's native map factory cannot load on a JVM. It hands out JavaOnlyMaps instead,
    // on every thread: submitData resolves from the SDK's worker thread.
    @Implements(Arguments.class)
    public static class NativeMaps {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    // A promise as JavaScript would see it: prints what it resolves with.
    private static PromiseImpl printing(String call, CountDownLatch done) {
        return new PromiseImpl(args -> {
            System.out.println(call + " resolved: " + args[0]);
            done.countDown();
        }, args -> {
            System.out.println(call + " rejected");
            done.countDown();
        });
    }

    @Test
    public void run() throws Exception {
        ApiServer.trustItsCertificate();
        ApiServer server = ApiServer.start(0);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ReactApplicationContext context = new ReactApplicationContext(activity.getApplicationContext());
            context.onHostResume(activity);
            DaldaTiaModule module = new DaldaTiaModule(context);

            JavaOnlyMap config = JavaOnlyMap.of(
                    "clientId", "example-client",
                    "sessionKey", "example-session",
                    "apiSubdomain", server.host(),
                    "pixelSubdomain", server.host());
            CountDownLatch setup = new CountDownLatch(1);
            module.setupSDK(config, printing("setupSDK", setup));
            setup.await(20, TimeUnit.SECONDS);

            Thread.sleep(1100); // the SDK accepts one submit a second
            CountDownLatch submit = new CountDownLatch(1);
            module.submitData(printing("submitData", submit));
            submit.await(20, TimeUnit.SECONDS);

            System.out.println("Expo module name: " + new SardineExpoConfigModule().definition().getName());
        } finally {
            server.stop();
        }
    }
}
