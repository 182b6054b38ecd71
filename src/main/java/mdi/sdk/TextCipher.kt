package mdi.sdk

object TextCipher {

    // Shift the Unicode value of each character by a fixed 'shift' amount
    @JvmStatic
    fun shift(str: String, shift: Int): String {
        val shifted = StringBuilder()
        for (i in 0 until str.length) {
            shifted.append((str[i].toInt() + shift).toChar())
        }
        return shifted.toString()
    }
}
