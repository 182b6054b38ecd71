/*
 * Gathers root indicators into results and combines them into one verdict. isRooted runs every
 * check in a fixed order without stopping early: installed package lists, su and magisk binaries
 * in known paths, dangerous getprop values, writable mounts of listed system paths, test-keys
 * build tags, a which su lookup and a native check for su files. Each check writes its evidence
 * into results, mostly as list text. toJsonMap later turns those entries into JSON arrays, keeping
 * the two plain-string entries as text. A failed command just skips its entry.
 */
package mdi.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.caltenor.ai.mdisdk.utils.SardineNativeMethods
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.Scanner
import org.json.JSONArray
import org.json.JSONException

class RootDetector(context: Context) {

    val appContext = context
    /**
     * Evidence keyed by check name; values are list strings built with toString, except buildTags
     * and rootNativeLibrariesFound.
     */
    val results = HashMap<String, String>()
    /**
     * Accumulates across calls, so after the su and magisk checks the installedRootBinaries entry
     * lists hits for both.
     */
    val installedBinaries = ArrayList<String>()

    /**
     * Records each hit as the search path and file name joined and wrapped in double quotes. For
     * example, a path /sbin/ and the name su give ["/sbin/su"], whose list text parses as a JSON
     * array in toJsonMap.
     */
    fun hasRootBinary(filename: String): Boolean {
        // Build up the paths to search for a root BINARY
        val searchPaths = listOf(*FridaSearchPaths.binaryPaths).filter { File(it, filename).exists() }
            .map { "\"$it$filename\"" }
        return if (searchPaths.isEmpty()) {
            false
        } else {
            installedBinaries.addAll(searchPaths)
            results.put("installedRootBinaries", installedBinaries.toString())
            true
        }
    }

    /**
     * Each later step ORs into rootFound, so every check runs and writes its results entry even
     * after an earlier hit.
     */
    fun isRooted(): Boolean {
        // init rooted state with the installed root applications found.
        var rootFound = checkAppPackages(
            ArrayList<String>().apply { addAll(KnownRootApps.rootingPackages) },
            "rootingApps"
        )
        rootFound =
            rootFound or checkAppPackages(
                ArrayList<String>().apply { addAll(KnownRootApps.cloakingPackages) },
                "cloakingApps"
            ).let {
                // With no cloaking app found, this step still counts as positive if calling into
                // the native library throws UnsatisfiedLinkError; when the library isn't loaded it
                // adds nothing.
                if (!it) {
                    try {
                        if (SardineNativeMethods.isLibraryLoaded) {
                            SardineNativeMethods.instance.setLogDebugMessages(false)
                        }
                        false
                    } catch (ex: UnsatisfiedLinkError) {
                        true
                    }
                } else {
                    true
                }
            }

        rootFound =
            rootFound or checkAppPackages(
                ArrayList<String>().apply { addAll(KnownRootApps.dangerousPackages) },
                "dangerousApps"
            ) or hasRootBinary(
                "su"
            )

        // Build props array
        val buildPropsFound = ArrayList<String?>()
        // Property name to the value that counts as a hit, matched against getprop lines of the
        // form [name]: [value].
        val buildKeyValueProps = HashMap<String, String>()
        buildKeyValueProps.put("ro.debuggable", "1")
        buildKeyValueProps.put("ro.secure", "0")

        // Check the properties
        val propertiesOutput = try {
            val process = Runtime.getRuntime().exec("getprop")
            val inputStream = process.inputStream


            val processResult: Array<String>? = run {
                val rawLines = if (inputStream != null) {
                    // The \A delimiter makes next() return the whole stream as one token; empty
                    // output throws NoSuchElementException, which is caught below as no result.
                    val raw = Scanner(inputStream).useDelimiter("\\A").next()
                    raw.split("\n").toTypedArray()
                } else {
                    return@run null
                }
                val rawOutputLines =
                    rawLines.take(rawLines.indexOfLast { it.isNotEmpty() } + 1).toTypedArray()
                rawOutputLines
            }

            processResult
        } catch (e: IOException) {
            null
        } catch (e: NoSuchElementException) {
            null
        }

        if (propertiesOutput != null) {
            val length = propertiesOutput.size
            for (index in 0 until length) {
                val line = propertiesOutput[index]
                buildKeyValueProps.keys.forEach {
                    // Both substrings must appear in the line, so [ro.secure]: [0] is a hit while
                    // [ro.secure]: [1] is not.
                    if (line.contains(it) && line.contains("[${buildKeyValueProps[it]}]")) {
                        buildPropsFound.add(it)
                        rootFound = true
                    }
                }
            }

            // Written only when getprop output was read; otherwise the entry is absent.
            results.put("dangerousPropertiesAreSet", buildPropsFound.toString())
        }

        // Check the mount outputs
        val mountPathsFound = ArrayList<String>()
        val mountOutput = try {
            val process = Runtime.getRuntime().exec("mount")
            val inputStream = process.inputStream


            val processResult: Array<String>? = run {
                val rawLines = if (inputStream != null) {
                    val raw = Scanner(inputStream).useDelimiter("\\A").next()
                    raw.split("\n").toTypedArray()
                } else {
                    return@run null
                }
                val rawOutputLines =
                    rawLines.take(rawLines.indexOfLast { it.isNotEmpty() } + 1).toTypedArray()
                rawOutputLines
            }

            processResult
        } catch (e: IOException) {
            null
        } catch (e: NoSuchElementException) {
            null
        }

        if (mountOutput != null) {
            val mountsLength = mountOutput.size
            for (i in 0 until mountsLength) {
                val line = mountOutput[i]
                // Takes the second field as the mount point and the fourth as its comma-separated
                // options. With /dev/block/x /system ext4 rw,seclabel 0 0 these are /system and
                // rw,seclabel.
                val allFields = line.split(" ").toTypedArray()

                val fields =
                    allFields.take(allFields.indexOfLast { it.isNotEmpty() } + 1).toTypedArray()
                if (fields.size < 4) {
                    // invalid line
                    continue
                }

                val path = fields[1]
                val mountOptions = fields[3]

                val pathsArrayLength = FridaSearchPaths.nonWritablePaths.size
                for (pathIndex in 0 until pathsArrayLength) {
                    if (path.equals(FridaSearchPaths.nonWritablePaths[pathIndex], ignoreCase = true)) {
                        val options = mountOptions.split(",").toTypedArray()

                        val optionsArrayOutput =
                            options.take(options.indexOfLast { it.isNotEmpty() } + 1).toTypedArray()
                        val optionsArrayLength = optionsArrayOutput.size
                        for (optionIndex in 0 until optionsArrayLength) {
                            val opt = optionsArrayOutput[optionIndex]
                            // Only an exact rw option counts, case-insensitively; ro or
                            // rw-prefixed options do not. One hit per listed path stops its option
                            // scan.
                            if (opt.equals("rw", ignoreCase = true)) {
                                // Quoted, so toJsonMap parses the list as a JSON array.
                                mountPathsFound.add("\"" + FridaSearchPaths.nonWritablePaths[pathIndex] + "\"")
                                rootFound = true
                                break
                            }
                        }
                    }
                }
            }
            results.put("writablePaths", mountPathsFound.toString())
        }

        // Check if the build tags contain test-keys
        val tags = Build.TAGS
        results.put("buildTags", tags ?: "")
        // A null TAGS is stored as an empty string and never counts as a hit.
        val tagsAreTestKeys = tags != null && tags.contains("test-keys")
        rootFound = rootFound or tagsAreTestKeys

        // Check if `which su` finds a su binary
        val commandResponse = try {
            Runtime.getRuntime().exec(arrayOf("which", "su"))
        } catch (t: Throwable) {
            null
        }

        val whichFoundSu = if (commandResponse == null) {
            false
        } else {
            val result = try {
                val bufferedReader = BufferedReader(InputStreamReader(commandResponse.inputStream))
                val response = bufferedReader.readLine()

                // Any first line of output from which su counts as a found su binary; empty output
                // means none.
                response != null
            } catch (_: Throwable) {
                // evidently we cannot access the which command.
                false
            }

            // The process is destroyed whether or not reading succeeded.
            commandResponse.destroy()
            result
        }

        rootFound = rootFound or whichFoundSu

        // When the native library isn't loaded, this check records false. Otherwise it passes the
        // su path under each directory from searchDirectories and treats a positive count as a
        // hit.
        val nativeLibraries = if (!SardineNativeMethods.isLibraryLoaded) {
            results.put("rootNativeLibrariesFound", "false")
            false
        } else {
            val dir = FridaSearchPaths.searchDirectories()
            var filesToCheck = arrayOf<String>()
            val dirLength = dir.size
            for (i in 0 until dirLength) {
                filesToCheck += "${dir[i]}su"
            }

            try {
                val nativeLibraryOutput =
                    SardineNativeMethods.instance.apply {
                        setLogDebugMessages(false)
                    }.checkForRoot(filesToCheck)

                if (nativeLibraryOutput > 0) {
                    results.put("rootNativeLibrariesFound", "true")
                    true
                } else {
                    // found nothing
                    results.put("rootNativeLibrariesFound", "false")
                    false
                }
            } catch (ex: UnsatisfiedLinkError) {
                // A link error here does not write the rootNativeLibrariesFound entry.
                false
            }
        }

        rootFound = rootFound or nativeLibraries

        rootFound = rootFound or hasRootBinary("magisk")


        if (rootFound) {
            return true
        }

        return false
    }

    /**
     * Checks which of the given packages are installed and records them in the
     * results under the entry that belongs to the given list key.
     *
     * @param packageNames the package names to check
     * @param key                     which list is checked, selects the result entry
     * @return true if any package from the list is installed
     */
    fun checkAppPackages(
        packageNames: ArrayList<String>,
        key: String
    ): Boolean {
        var found = false
        val packagesFound = ArrayList<String>()

        appContext.packageManager.apply {
            packageNames.forEach { packageName ->
                try {
                    // getPackageInfo throws NameNotFoundException for packages that aren't
                    // installed; that case is skipped silently, and other exceptions propagate.
                    getPackageInfo(packageName, 0)
                    packagesFound.add(packageName)
                    found = true
                } catch (_: PackageManager.NameNotFoundException) {
                }
            }
        }

        // Keys other than the three listed record nothing but still return the found flag.
        when (key) {
            "rootingApps" -> results.put("installedRootingApps", packagesFound.toString())
            "dangerousApps" -> results.put("installedDangerousApps", packagesFound.toString())
            "cloakingApps" -> results.put("installedRootCloakingApps", packagesFound.toString())

        }

        return found
    }

    /**
     * Copies results into a map of JSON values. The two plain entries stay strings, and every
     * other value is parsed as a JSON array, which throws JSONException if its text isn't valid
     * array syntax.
     */
    @Throws(JSONException::class)
    fun toJsonMap(): HashMap<String, Any> {
        val json = HashMap<String, Any>()
        for ((key, value) in results) {
            when (key) {
                "rootNativeLibrariesFound", "buildTags" -> {
                    json[key] = value
                }

                else -> {
                    json[key] = JSONArray(value)
                }
            }

        }

        return json
    }

}
