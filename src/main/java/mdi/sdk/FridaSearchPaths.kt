package mdi.sdk

/**
 * File system places the root and Frida checks look at.
 */
object FridaSearchPaths {
    /**
     * Directories where su, magisk or a Frida server binary is usually dropped. Callers join a
     * file name straight onto each entry, so every entry ends with "/".
     */
    @JvmField
    val binaryPaths = arrayOf(
        "/data/local/",
        "/data/local/bin/",
        "/data/local/tmp/",
        "/data/local/xbin/",
        "/sbin/",
        "/su/bin/",
        "/system/bin/",
        "/system/bin/failsafe/",
        "/system/sd/xbin/",
        "/system/xbin/",
        "/vendor/bin/",
    )

    /**
     * Mount points that a stock device mounts read-only. They are compared with whole mount
     * points, so they carry no trailing "/".
     */
    @JvmField
    val nonWritablePaths = arrayOf(
        "/system",
        "/system/bin",
        "/system/sbin",
        "/system/xbin",
        "/vendor/bin",
        "/sbin",
        "/etc",
    )

    /**
     * The known binary paths followed by each directory of the process's PATH, each once and each
     * ending with "/".
     */
    fun searchDirectories(): Array<String> {
        val directories = LinkedHashSet<String>(binaryPaths.asList())
        System.getenv("PATH")?.split(":")?.filter { it.isNotEmpty() }?.forEach {
            directories.add(if (it.endsWith("/")) it else "$it/")
        }
        return directories.toTypedArray()
    }
}
