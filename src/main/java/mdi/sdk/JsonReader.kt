package mdi.sdk

import java.io.Reader

/**
 * Reads JSON tokens from a stream. peek() gives the token as a number: 1 begin array, 2 end
 * array, 3 begin object, 4 end object, 5 name, 6 string, 7 number, 8 boolean, 9 null, 10 end of
 * document.
 */
class JsonReader(input: Reader) {
    internal val delegate = com.google.gson.stream.JsonReader(input)

    fun peek(): Int = delegate.peek().ordinal + 1

    fun nextNull() = delegate.nextNull()

    fun nextString(): String = delegate.nextString()
}
