/*
 * Robolectric tests that start the SDK with MobileIntelligence.init on an already resumed screen,
 * then drive real views, the clipboard, sensors, the media provider and window focus, and check
 * the logs kept by BehaviorTracker, TouchTracker, SensorController, PageTracker and
 * WindowStateTracker. Each test calls start() before checking anything, and start() blocks until
 * init reports success, so every tracker is running before any event is made. The logs are strings
 * of entries joined by '|', so most checks split on '|' and match the end of an entry, not its
 * timestamp. Some tests clear a singleton, such as SensorController or ScreenshotDetector, before
 * start(), so that init builds it again against the sensors or provider the test installs.
 */
package com.caltenor.ai.mdisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.caltenor.ai.mdisdk.componenets.SardineEditText;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import mdi.sdk.PageTracker;
import mdi.sdk.ScreenshotDetector;
import mdi.sdk.SensorController;
import mdi.sdk.TouchTracker;
import mdi.sdk.ViewPathUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Field, touch, clipboard, sensor, screenshot and window tracking, driven as an app does. */
public class BehaviourTrackingTest extends ServerTestBase {

    /**
     * Holds one plain EditText, which the activity scan must find under its view path, and one
     * SardineEditText, which registers itself under its field_name, "card".
     */
    public static class CardFormActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.addView(new EditText(this));
            // The two-argument constructor reads field_name from this attribute set; the
            // one-argument constructor would leave the field name null.
            layout.addView(new SardineEditText(this,
                    Robolectric.buildAttributeSet().addAttribute(R.attr.field_name, "card").build()));
            setContentView(layout);
        }
    }

    /** Stands in for the media provider: every image row is a screenshot. */
    public static class MediaRows extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection and selection: every query returns the same single
         * screenshot row.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor rows = new MatrixCursor(new String[] {
                    MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH});
            rows.addRow(new Object[] {"Screenshot_1.png", "Pictures/Screenshots/"});
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Its logs may already hold entries from earlier steps, so checks filter by activity or entry
     * ending, or compare with a copy taken first.
     */
    private final BehaviorTracker tracker = BehaviorTracker.getInstance();

    /** init from the app's screen, already resumed, with clipboard tracking on; waits for its callback. */
    private void start() {
        Options options = options("session-1");
        options.enableClipboardTracking = true;
        // Switched off before init, so any clipboard listening afterwards follows from this init's
        // enableClipboardTracking.
        tracker.setClipboardListening(false);
        awaitSuccess(callback -> MobileIntelligence.init(activity, options, callback));
    }

    /**
     * Passes a new Result as the callback to the SDK call, then waits on it, so an asynchronous
     * call becomes a blocking step.
     */
    private static void awaitSuccess(Consumer<MobileIntelligence.Callback<MobileIntelligence.SubmitResponse>> call) {
        Result<MobileIntelligence.SubmitResponse> result = new Result<>();
        call.accept(result);
        result.awaitSuccess();
    }

    /**
     * The separator is a regex, hence "\\|" at call sites. Example: "1,f,/a|2,b,/a" with end
     * ",b,/a" gives true.
     */
    private static boolean anyEndsWith(String log, String separator, String end) {
        return Arrays.stream(log.split(separator)).anyMatch(e -> e.endsWith(end));
    }

    @Test
    public void resumedActivityFieldsAreTrackedUntilDestroyed() throws Exception {
        start();
        // setup() runs create, start, resume and visible: the scan finds the plain field at
        // resume, and the SardineEditText registers once its window is attached.
        ActivityController<CardFormActivity> form = Robolectric.buildActivity(CardFormActivity.class).setup();
        // The content view wraps the LinearLayout set in onCreate, so its child 0 is that layout.
        ViewGroup layout = (ViewGroup) ((ViewGroup) form.get().findViewById(android.R.id.content)).getChildAt(0);
        EditText edit = (EditText) layout.getChildAt(0);
        SardineEditText sardine = (SardineEditText) layout.getChildAt(1);
        String formName = CardFormActivity.class.getName();
        // The scan ran at resume, before the window was attached; focus is described after that.
        String path = ViewPathUtil.describeView(edit).substring(1);
        // Exactly two fields are tracked for this activity, compared as sets so order does not
        // matter; key and clipboard entries use the path without its first character, and focus
        // entries end with "/" plus it.
        assertEquals(new HashSet<>(Arrays.asList(path, "card")), tracker.trackedFields.stream()
                .filter(f -> formName.equals(f.getActivityName())).map(TrackedField::getViewPath)
                .collect(Collectors.toSet()));

        // Moving focus from edit to sardine gives edit an f entry on gaining focus and a b entry
        // on losing it; setting "ab" and "42" logs length 2 for each field.
        edit.requestFocus();
        edit.setText("ab");
        sardine.requestFocus();
        sardine.setText("42");
        String focus = tracker.getFocusLog();
        assertTrue(focus, anyEndsWith(focus, "\\|", ",f,/" + path) && anyEndsWith(focus, "\\|", ",b,/" + path));
        String keys = tracker.getKeyLog();
        assertTrue(keys, anyEndsWith(keys, "\\|", ",2," + path) && anyEndsWith(keys, "\\|", ",2,card"));

        // A copy is recorded by its length only; typing the clipboard's text in is a paste.
        ClipboardManager clipboard = (ClipboardManager) form.get().getApplicationContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying "hello" must add a "cp|" event ending in its length, 5, and never the text
        // itself.
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "hello"));
        // Appending the clipboard's text to edit counts as a paste: "p|...|<path>|5".
        edit.getText().append("hello");
        List<String> clips = tracker.getClipboardEvents();
        assertTrue(clips.toString(), clips.stream().anyMatch(e -> e.startsWith("cp|") && e.endsWith("|5")));
        assertTrue(clips.toString(), clips.stream().anyMatch(e -> e.startsWith("p|") && e.endsWith("|" + path + "|5")));
        assertFalse(clips.toString().contains("hello"));

        // Destroying the activity must drop every field kept under its class name, including the
        // self-registered SardineEditText.
        form.pause().stop().destroy();
        assertTrue(tracker.trackedFields.stream().noneMatch(f -> formName.equals(f.getActivityName())));
    }

    @Test
    public void clipboardTrackingTurnedOffStopsPasteRecords() {
        start();
        awaitSuccess(callback -> MobileIntelligence.updateOptions(
                new UpdateOptions.Builder().setEnableClipboardTracking(false).build(), callback));
        // Taken after clipboard tracking is turned off, so neither the typed-in clipboard text nor
        // the manual trackTextChange below may add an event.
        List<String> before = new ArrayList<>(tracker.getClipboardEvents());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "pasted text"));
        activity.field.getText().append("pasted text");
        MobileIntelligence.trackTextChange("manual-paste", "pasted text");
        assertEquals(before, tracker.getClipboardEvents());
    }

    @Test
    public void windowOnScreenAtInitAndAcrossUpdatesIsWatched() {
        start();
        // screen was already resumed at init, so its focus loss must be the tracker's only focus
        // event.
        screen.windowFocusChanged(false);
        assertOneFocusEvent(",false");

        // updateOptions builds a new WindowStateTracker, which must watch the still-open screen at
        // once: its list holds only the true event that follows.
        awaitSuccess(callback -> MobileIntelligence.updateOptions(
                new UpdateOptions.Builder().setSessionKey("session-2").build(), callback));
        screen.windowFocusChanged(true);
        assertOneFocusEvent(",true");
    }

    private static void assertOneFocusEvent(String end) {
        // Read through MobileIntelligence, so after updateOptions this is the new tracker, whose
        // list started empty.
        List<String> focus = MobileIntelligence.Companion.getWindowStateTracker().getFocusEvents();
        assertTrue(focus.toString(), focus.size() == 1 && focus.get(0).endsWith(end));
    }

    @Test
    public void manualCallsReachTheLogs() throws Exception {
        start();
        // Logs length 3 in the key log and an f entry for "manual" in the focus log.
        MobileIntelligence.trackTextChange("manual", "abc");
        MobileIntelligence.trackFocusChange("manual", true);
        MobileIntelligence.trackPage("home");
        MobileIntelligence.trackPage("cart");
        // A JSON field snapshot named vgs; String.format fills in contentLength and hasFocus.
        String vgs = "{\"fieldName\":\"vgs\",\"fieldType\":\"card\",\"contentLength\":%d,"
                + "\"isRequired\":true,\"isEmpty\":false,\"isValid\":true,\"hasFocus\":%b}";
        // vgs goes from 0 to 4 characters and gains focus, while rnEmail goes from length 2 to 4;
        // the repeats below match the last snapshots and must add nothing.
        MobileIntelligence.trackCustomData(String.format(vgs, 0, false));
        MobileIntelligence.trackCustomData(String.format(vgs, 4, true));
        MobileIntelligence.trackCustomData("{\"rnEmail\":\"ab\"}");
        MobileIntelligence.trackCustomData("{\"rnEmail\":\"abcd\"}");
        // Unchanged snapshots record nothing again.
        MobileIntelligence.trackCustomData(String.format(vgs, 4, true));
        MobileIntelligence.trackCustomData("{\"rnEmail\":\"abcd\"}");

        String keys = tracker.getKeyLog();
        // Each entry must appear exactly once: ",3,manual", ",4,vgs" and ",2,rnEmail", even though
        // snapshots repeat.
        for (String entry : new String[] {",3,manual", ",4,vgs", ",2,rnEmail"}) {
            assertEquals(keys, 1, Arrays.stream(keys.split("\\|")).filter(e -> e.endsWith(entry)).count());
        }
        String focus = tracker.getFocusLog();
        assertTrue(focus, anyEndsWith(focus, "\\|", ",f,manual"));
        assertEquals(focus, 1, Arrays.stream(focus.split("\\|")).filter(e -> e.endsWith(",f,vgs")).count());
        String pages = PageTracker.Companion.getInstance().buildPageLog();
        // Entries are "name,<n>,<n>" joined by '|', starting with init; cart's entry ends after
        // its first number and comma.
        assertTrue(pages, pages.matches("init,\\d+,\\d+\\|home,\\d+,\\d+\\|cart,\\d+,"));
    }

    @Test
    public void fieldWithGeneratedIdIsTrackedAndItsOwnFocusListenerAlwaysRuns() {
        List<Boolean> heard = new ArrayList<>();
        // A generated id and an app focus listener are set before init; the field must still be
        // tracked, and the app's listener must keep running.
        activity.field.setId(View.generateViewId());
        activity.field.setOnFocusChangeListener((v, hasFocus) -> heard.add(hasFocus));
        start();
        // After init this is the listener the SDK set; calling it must log the focus under the
        // field's described path and reach the app's listener.
        View.OnFocusChangeListener listener = activity.field.getOnFocusChangeListener();
        listener.onFocusChange(activity.field, true);
        String focus = tracker.getFocusLog();
        assertTrue(focus, anyEndsWith(focus, "\\|", ",f," + ViewPathUtil.describeView(activity.field)));

        // With behavior biometrics turned off, the listener kept here must still forward, so heard
        // ends as [true, false].
        awaitSuccess(callback -> MobileIntelligence.updateOptions(
                new UpdateOptions.Builder().setEnableBehaviorBiometrics(false).build(), callback));
        listener.onFocusChange(activity.field, false);
        assertEquals(Arrays.asList(true, false), heard);
    }

    @Test
    public void touchIsRecordedAndTheViewsListenerStillRuns() throws Exception {
        start();
        View view = new View(activity);
        int[] seen = {0};
        // Counts calls and returns true, so dispatchTouchEvent reports the event as handled.
        view.setOnTouchListener((v, e) -> ++seen[0] > 0);
        MobileIntelligence.trackTouch(view);
        // Down at (10, 20) with downTime and eventTime 0; up at (30, 40) with eventTime 80, so the
        // gesture's duration is 80 - 0 = 80, giving "<millis>,80,10,20,30,40".
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0)));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 30f, 40f, 0));
        // Both events must reach the view's own listener after trackTouch.
        assertEquals(2, seen[0]);
        String touches = TouchTracker.instance.touchBuffer.toString();
        String gestures = TouchTracker.instance.gestureBuffer.toString();
        assertTrue(touches, touches.matches("(.*\\|)?\\d+,10,20"));
        assertTrue(gestures, gestures.matches("(.*\\|)?\\d+,80,10,20,30,40"));
    }

    @Test
    public void sensorSamplesSerializeAndUpsideDownTypingSetsTheFlag() throws Exception {
        // Adds one Robolectric sensor of each of the five types, so the controller that init
        // builds listens to them.
        ShadowSensorManager manager = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        int[] types = {Sensor.TYPE_PRESSURE, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ACCELEROMETER,
                Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD};
        Map<Integer, Sensor> sensors = new HashMap<>();
        for (int type : types) {
            sensors.put(type, ShadowSensor.newInstance(type));
            manager.addSensor(sensors.get(type));
        }
        // Cleared so that start() builds a new controller bound to these sensors.
        SensorController.Companion.setInstance(null);
        start();
        // The first event of each sampler only sets its time base.
        for (int type : types) feed(manager, sensors.get(type), 1000, 0f, 0f, 0f);
        // 300 ms after the time base; pressure has two decimals, so 1013.254 becomes 1013.25 and
        // the record reads "1000|300,1013.25".
        feed(manager, sensors.get(Sensor.TYPE_PRESSURE), 1300, 1013.254f);
        feed(manager, sensors.get(Sensor.TYPE_LINEAR_ACCELERATION), 1300, 0.1f, 0.2f, 0.3f);
        feed(manager, sensors.get(Sensor.TYPE_GYROSCOPE), 1300, 0.1f, 0.2f, 0.3f);
        // Typing, then an accelerometer sample of -9.8 on y (gravity pointing up the screen), must
        // set the upside-down-while-typing flag.
        MobileIntelligence.trackTextChange("typing", "a");
        feed(manager, sensors.get(Sensor.TYPE_ACCELEROMETER), 1300, 0f, -9.8f, 0f);
        feed(manager, sensors.get(Sensor.TYPE_MAGNETIC_FIELD), 1300, 0f, 0f, -40f);

        SensorController controller = SensorController.Companion.getInstance();
        assertEquals("1000|300,1013.25", controller.getAirPressure().flushRecords());
        assertEquals("1000|300,0.1000,0.2000,0.3000", controller.getMotion().flushRecords());
        assertEquals("1000|300,0.0000,-9.8000,0.0000", controller.getMotionGravity().flushRecords());
        // Takes the gyroscope values in the order 0.3, 0.1, 0.2 with the flag false; the base and
        // offset are matched loosely as \d+ and 3\d\d.
        String orientation = controller.getOrientation().flushRecords();
        assertTrue(orientation, orientation.matches("\\d+\\|3\\d\\d,false,0.3000,0.1000,0.2000"));
        // Built from the accelerometer and magnetic field, flag true; 1.5708 is pi/2, and -?0.0000
        // allows a negative zero.
        String absolute = controller.getAbsoluteOrientation().flushRecords();
        assertTrue(absolute, absolute.matches("\\d+\\|3\\d\\d,true,-?0.0000,1.5708,-?0.0000"));
        assertTrue(controller.isUpsideDownWhileTyping());
    }

    /**
     * Sends one event to every listener of sensor; the timestamp is in nanoseconds, so 1000 ms
     * becomes 1,000,000,000.
     */
    private static void feed(ShadowSensorManager manager, Sensor sensor, long millis, float... values) {
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setTimestamp(millis * 1_000_000).setValues(values).build(), sensor);
    }

    @Test
    public void screenshotAndWindowFocusReachTheSubmittedPayload() throws Exception {
        // Every media query now returns the screenshot row from MediaRows.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // Reset before init, so init sets up the detector again and earlier names cannot satisfy
        // the check.
        ScreenshotDetector.observer = null;
        ScreenshotDetector.screenshotNames.clear();
        start();
        // A second activity losing window focus must appear in TFOCUS as a false entry.
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(false);
        // A change under the external images URI; idling the main looper delivers it, so the
        // screenshot row is looked up before submitting.
        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Reset before submitting, so this submit does not depend on when an earlier one was made.
        MobileIntelligence.systemTimeMillisOfLastSubmitData = 0;
        awaitSuccess(MobileIntelligence::submitData);

        List<String> events = server.eventBodies();
        // The last event body holds the payload, an array of [key, value] pairs, turned here into
        // a map; optString gives "" when a value is missing.
        JSONArray payload = new JSONObject(events.get(events.size() - 1)).getJSONArray("payload");
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < payload.length(); i++) {
            values.put(payload.getJSONArray(i).getString(0), payload.getJSONArray(i).optString(1));
        }
        // TSCREENSHOT must be a list of one timestamp, TFOCUS must end with a false entry, and
        // TMULTIWINDOWMODE must be a single false entry.
        assertTrue(values.toString(), values.get("TSCREENSHOT").matches("\\[\\d+]"));
        assertTrue(values.toString(), values.get("TFOCUS").matches("(.*\\|)?\\d+,false"));
        assertTrue(values.toString(), values.get("TMULTIWINDOWMODE").matches("\\d+,false"));
    }
}
