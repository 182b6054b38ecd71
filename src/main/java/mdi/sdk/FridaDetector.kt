/*
 * Runs a series of independent checks for Frida tooling and records each outcome as a string in
 * detectionResults. runAllChecks checks, in order, the `which` command output, /proc/net/unix, the
 * `ps` listing, the `netstat -ltp` listing, a local TCP connect, known binary paths and a native
 * check. It returns true when any of these finds a match. Every check except the native one also
 * writes its own result key. Errors in a check are swallowed, and the check counts as not found.
 * Callers read detectionResults after runAllChecks to see which check fired.
 */
package mdi.sdk

import android.net.TrafficStats
import com.caltenor.ai.mdisdk.utils.SardineNativeMethods
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Scanner

class FridaDetector {

    /**
     * Holds the quoted binary paths found by the latest runAllChecks, rendered into
     * detectionResults.
     */
    private val detectedPaths = ArrayList<String>()
    /**
     * Values are the strings "true" or "false", except for paths and the native result. A key
     * appears only after its check has run.
     */
    val detectionResults =
        HashMap<String, String>()

    private fun scanCommandOutput(command: Array<String>): Boolean {
        // Once a command has found Frida, later calls return true without running anything. So
        // when `which frida` matches, `which frida-server` is skipped.
        if (detectionResults.containsKey("isFridaInstalled") && detectionResults["isFridaInstalled"] == "true") {
            return true
        } else {
            try {
                val reader = BufferedReader(
                    InputStreamReader(
                        Runtime.getRuntime().exec(command).inputStream
                    )
                )
                while (true) {
                    val line = reader.readLine()
                    line ?: break
                    // Because forEach is inline, this return exits scanCommandOutput from inside
                    // the lambda. The first matching line is kept as the path.
                    fridaNames.forEach { fridaName ->
                        if (line.contains(fridaName)) {
                            detectionResults["isFridaInstalled"] = "true"
                            detectionResults["fridaInstallationPath"] = line
                            return true
                        }
                    }
                }
            } catch (throwable: Throwable) {
            }
            // Reached on no match and on any failure, such as the command not existing, so both
            // overwrite earlier "false" results alike.
            detectionResults["isFridaInstalled"] = "false"
            detectionResults["fridaInstallationPath"] = ""
            return false
        }
    }

    fun runAllChecks(): Boolean {
        val detectedWhichFrida = scanCommandOutput(whichFridaCommand)
        val detectedWhichFridaServer = scanCommandOutput(whichFridaServerCommand)

        var fileFound = false
        var scanner: Scanner? = null
        try {
            scanner = Scanner(File("/proc/net/unix"))
            // Each line of /proc/net/unix describes a Unix domain socket. The scan stops at the
            // first line containing either name.
            while (!fileFound && scanner.hasNextLine()) {
                val line = scanner.nextLine()
                fridaNames.forEach { fridaName ->
                    if (!fileFound && line.contains(fridaName)) {
                        detectionResults["isFridaProcessFileFound"] = "true"
                        fileFound = true
                    }
                }
            }
        } catch (throwable: Throwable) {
        }
        scanner?.close()
        if (!fileFound) {
            detectionResults["isFridaProcessFileFound"] = "false"
        }
        // Each later check either sets the result to true or passes the earlier value through, so
        // one hit anywhere keeps it true.
        var detected = detectedWhichFrida || detectedWhichFridaServer || fileFound
        detected = try {
            var procFound = false
            val reader = BufferedReader(
                InputStreamReader(
                    Runtime.getRuntime().exec("ps").inputStream
                )
            )
            while (true) {
                if (procFound) {
                    break
                }
                val line = reader.readLine()
                line ?: break
                fridaNames.forEach { fridaName ->
                    if (line.contains(fridaName)) {
                        detectionResults["isFridaProcessRunning"] = "true"
                        procFound = true
                        // This only moves on to the next name. The while loop ends on its next
                        // pass through the procFound check.
                        return@forEach
                    }
                }
            }
            if (!procFound) {
                detectionResults["isFridaProcessRunning"] = "false"
            }
            procFound || detected
        } catch (throwable: Throwable) {
            detectionResults["isFridaProcessRunning"] = "false"
            detected
        }
        detected = synchronized(this) {
            try {
                var netstatDetected = false
                val reader = BufferedReader(
                    InputStreamReader(
                        Runtime.getRuntime().exec("netstat -ltp").inputStream
                    )
                )
                while (true) {
                    if (netstatDetected) {
                        break
                    }
                    val line = reader.readLine()
                    line ?: break
                    fridaNames.forEach { fridaName ->
                        if (line.contains(fridaName) || line.contains("27042")) {
                            detectionResults["isFridaPortInNetstatList"] = "true"
                            netstatDetected = true
                            return@forEach
                        }
                    }
                }
                if (!netstatDetected) {
                    detectionResults["isFridaPortInNetstatList"] = "false"
                }
                netstatDetected || detected
            } catch (throwable: Throwable) {
                detectionResults["isFridaPortInNetstatList"] = "false"
                detected
            }
        }
        detected = try {
            // Tags this thread's socket traffic so that the probe is attributed under tag 115 in
            // network statistics.
            TrafficStats.setThreadStatsTag(115)
            val socket = Socket()
            // A 30 ms timeout keeps this fast. Any failure, including a refused connection or a
            // timeout, counts as the port not being open.
            socket.connect(
                InetSocketAddress("127.0.0.1", 27042),
                30
            )
            socket.close()
            detectionResults["isFridaPortActive"] = "true"
            true
        } catch (throwable: Throwable) {
            detectionResults["isFridaPortActive"] = "false"
            detected
        }
        val foundPaths = ArrayList<String>()
        FridaSearchPaths.binaryPaths.forEach { path ->
            fridaNames.forEach { fridaName ->
                val file = File(path, fridaName)
                if (file.exists()) {
                    // Path and name are joined with no separator and wrapped in quotes. For
                    // example, "/data/local/tmp/" and "frida" become "\"/data/local/tmp/frida\"".
                    foundPaths.add("\"" + path + fridaName + "\"")
                }
            }
        }
        detected = if (foundPaths.isNotEmpty()) {
            // detectedPaths holds this run's finds only.
            detectedPaths.clear()
            detectedPaths.addAll(foundPaths)
            detectionResults["fridaBinaryInKnownPaths"] = detectedPaths.toString()
            true
        } else {
            detectionResults["fridaBinaryInKnownPaths"] = "[]"
            detected
        }
        // The non-short-circuit `or` makes the native check run even when an earlier check already
        // returned true.
        return detected or checkNativeFrida()
    }

    @Synchronized
    private fun checkNativeFrida(): Boolean {
        // A stored native result is treated as a positive hit, so the native scan runs at most
        // until it first detects something.
        if (detectionResults["pa210"] != null) {
            return true
        }
        if (!SardineNativeMethods.isLibraryLoaded) {
            return false
        } else {
            return try {
                val scanResult = SardineNativeMethods.detectFrida()
                // A result with an empty filePath counts as not detected, just like null.
                val detected = scanResult != null && scanResult.filePath.isNotEmpty()
                if (detected) {
                    // Stored as "path|count", for example "/x/y|3".
                    detectionResults["pa210"] = scanResult.filePath + "|" + scanResult.wordCount
                }
                detected
            } catch (e: Exception) {
                false
            }
        }
    }

    companion object {
        /**
         * Run via exec with the array form, so each element is passed as a separate argument
         * without shell parsing.
         */
        private val whichFridaCommand = arrayOf("which", "frida")
        private val whichFridaServerCommand = arrayOf("which", "frida-server")
        private val fridaNames = arrayOf("frida", "frida-server")
    }
}
