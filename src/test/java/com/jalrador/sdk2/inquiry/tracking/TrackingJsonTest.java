/*
 * Checks how Moshi's adapters for the tracking models and network types handle JSON: a read and
 * write round trip that skips an unknown key, null or default values for absent keys, and
 * JsonDataException when a required key is missing or null. The JSON is written with single quotes
 * and turned into real JSON by q, so the cases stay readable inside Java strings.
 */
package com.jalrador.sdk2.inquiry.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.jalrador.sdk2.inquiry.tracking.model.CameraSize;
import com.jalrador.sdk2.inquiry.tracking.model.DebugLogEventData;
import com.jalrador.sdk2.inquiry.tracking.model.UiStepButtonEventData;
import com.jalrador.sdk2.inquiry.tracking.model.VideoIceCompleteEventData;
import com.jalrador.sdk2.inquiry.tracking.model.VideoStopRequestEventData;
import com.jalrador.sdk2.inquiry.tracking.model.VideoTrackingEventData;
import com.jalrador.sdk2.inquiry.tracking.network.EncryptedTrackingEventsRequest;
import com.jalrador.sdk2.inquiry.tracking.network.PublicKeyResponse;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import org.junit.Test;

public class TrackingJsonTest {
    /**
     * No custom adapters or factories are added, so each type's adapter is whatever Moshi builds
     * for that class by itself.
     */
    private final Moshi moshi = new Moshi.Builder().build();

    @SuppressWarnings("unchecked")
    private JsonAdapter<Object> adapter(Class<?> type) {
        // The unchecked cast gives one adapter type for every case, so the same loop can read and
        // write values of any class.
        return (JsonAdapter<Object>) moshi.adapter(type);
    }

    /**
     * Turns every single quote into a double quote, so 'width':640 becomes "width":640. A value in
     * these cases therefore cannot contain an apostrophe.
     */
    private static String q(String json) {
        return json.replace('\'', '"');
    }

    private Object read(Class<?> type, String json) throws Exception {
        return adapter(type).fromJson(q(json));
    }

    @Test
    public void readsEveryModelWithAllKeysSkipsUnknownKeysAndWritesItBack() throws Exception {
        // Each case pairs a class with its JSON body minus the opening brace. Keys are listed in
        // the order the adapter writes them, because the expected output is compared as exact
        // text.
        Object[][] cases = {
            {CameraSize.class, "'width':640,'height':480}"},
            {DebugLogEventData.class, "'category':'c','message':'m','metadata':{}}"},
            {UiStepButtonEventData.class, "'type':'SUBMIT','button_name':'b','step_name':'s','metadata':{}}"},
            {VideoIceCompleteEventData.class,
                "'step_name':'s','page_name':'p','capture_method':'c','num_candidates':3,'metadata':{}}"},
            {VideoStopRequestEventData.class, "'step_name':'s','page_name':'p','capture_method':'c','metadata':{}}"},
            {VideoTrackingEventData.class, "'stepName':'s','videoCaptureMethod':'v','errorMsg':'e','metadata':{}}"},
            {EncryptedTrackingEventsRequest.class, "'key_version':'1','encrypted_key':'k','event':'e'}"},
            {PublicKeyResponse.class, "'version':'1','publicKey':'pk'}"},
        };
        for (Object[] c : cases) {
            Class<?> type = (Class<?>) c[0];
            // For example, the CameraSize case reads
            // {"unknown":{"a":[1,null]},"width":640,"height":480}. The adapter has to skip the
            // whole nested value, including the array and its null.
            Object value = read(type, "{'unknown':{'a':[1,null]}," + c[1]);
            // The written JSON leaves out the skipped key, so it must equal "{" plus the case
            // body. The class name labels whichever case fails.
            assertEquals(type.getName(), q("{" + c[1]), adapter(type).toJson(value));
        }
        // The round trip above only compares text. This line also compares the object that was
        // read with one built directly, so it relies on PublicKeyResponse's equals.
        assertEquals(new PublicKeyResponse("1", "pk"), read(PublicKeyResponse.class, "{'version':'1','publicKey':'pk'}"));
    }

    @Test
    public void absentKeysTakeTheirDefaults() throws Exception {
        // Keys that are absent come back as null, as with the missing width here. Keys that are
        // present are read as given.
        assertEquals(new CameraSize(null, 2), read(CameraSize.class, "{'height':2}"));
        assertEquals(new DebugLogEventData(null, "m", null), read(DebugLogEventData.class, "{'message':'m'}"));
        assertEquals(new UiStepButtonEventData(null, null, "s", null),
            read(UiStepButtonEventData.class, "{'step_name':'s'}"));
        assertEquals(new VideoIceCompleteEventData("s", null, null, 3, null),
            read(VideoIceCompleteEventData.class, "{'step_name':'s','num_candidates':3}"));
        assertEquals(new VideoStopRequestEventData(null, null, "c", null),
            read(VideoStopRequestEventData.class, "{'capture_method':'c'}"));
        assertEquals(new VideoTrackingEventData("s", null, "e", null),
            read(VideoTrackingEventData.class, "{'stepName':'s','errorMsg':'e'}"));
    }

    @Test
    public void missingOrNullRequiredKeysFail() {
        // Both required keys are tested two ways, left out and set to an explicit null. Each of
        // the four cases must throw.
        Object[][] cases = {
            {EncryptedTrackingEventsRequest.class, "{'key_version':'1','event':'e'}"},
            {EncryptedTrackingEventsRequest.class, "{'key_version':'1','encrypted_key':null,'event':'e'}"},
            {PublicKeyResponse.class, "{'version':'1'}"},
            {PublicKeyResponse.class, "{'version':null,'publicKey':'pk'}"},
        };
        for (Object[] c : cases) {
            // The case's JSON is passed as the assertion message, so a failure names the input
            // that did not throw.
            assertThrows((String) c[1], JsonDataException.class, () -> read((Class<?>) c[0], (String) c[1]));
        }
    }
}
