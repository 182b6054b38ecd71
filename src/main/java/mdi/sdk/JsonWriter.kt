package mdi.sdk

import java.io.Writer

/**
 * Writes JSON tokens to a stream; serializeNulls decides whether null object members are written.
 */
class JsonWriter(out: Writer) : com.google.gson.stream.JsonWriter(out)
