package com.jalrador.sdk2.inquiry.tracking.model;

/**
 * Metadata attached to a tracking event. A plain Java class, so Moshi's reflective class adapter
 * reads and writes it (the generated event adapters ask Moshi for it); keys it does not know are
 * skipped.
 */
public class TrackingMetadata {
}
