/*
 * Runs the netcfg tool and searches its output for a wlan0, tunl0 or eth0 line carrying the
 * address text 10.0.2.1. It returns whether such a line was found, together with that line. Any
 * failure, from starting the process to reading it, yields (false, "").
 */
package mdi.sdk

import android.text.TextUtils
import java.io.File

abstract class EmulatorNetworkCheck {
    companion object {
        @JvmStatic
        fun checkEmulatorNetwork(): Pair<Boolean, String> {
            var foundEmulator = false
            var foundEmulatorEntry = ""

            try {
                // Errors while starting or reading netcfg are swallowed here, leaving whatever
                // output was read so far, possibly empty.
                val processResult = run {
                    val output = StringBuilder()
                    try {
                        val command = "/system/bin/netcfg"
                        val processBuilder = ProcessBuilder(command)
                        processBuilder.directory(File("/system/bin/"))
                        // Merges stderr into the same stream, so error text is scanned too.
                        processBuilder.redirectErrorStream(true)
                        val inputStream = processBuilder.start().inputStream
                        val buffer = ByteArray(1024)

                        var bytes = inputStream.read(buffer)
                        while (bytes != -1) {
                            output.append(String(buffer, 0, bytes))
                            bytes = inputStream.read(buffer)
                        }

                        inputStream.close()
                    } catch (_: Throwable) {
                    }

                    return@run output.toString()
                }

                if (!TextUtils.isEmpty(processResult)) {
                    val rawLines = processResult.split("\n").toTypedArray()
                    // Drops trailing empty lines; if every line is empty, indexOfLast gives -1 and
                    // nothing is kept.
                    val outputLines = rawLines.take(
                        rawLines.indexOfLast { it.isNotEmpty() } + 1
                    ).toTypedArray()

                    for (line in outputLines) {
                        if (line.contains("wlan0")
                            || line.contains("tunl0")
                            || line.contains("eth0")
                        ) {
                            if (line.contains("10.0.2.1")) {
                                foundEmulator = true
                                foundEmulatorEntry = line
                                break
                            }
                        }
                    }
                }
            } catch (_: Throwable) {
            }

            return Pair(foundEmulator, foundEmulatorEntry)
        }
    }
}
