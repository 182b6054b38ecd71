package com.caltenor.ai.mdisdk.utils

/**
 * The SDK's native checks (JNI). The library is loaded when the app ships it; without it the flag
 * is false and RootDetector and FridaDetector skip these calls. This repository ships no native
 * code.
 */
class SardineNativeMethods {
  external fun setLogDebugMessages(logDebugMessages: Boolean)

  /** Returns how many of the given su paths the native side finds, 0 when none. */
  external fun checkForRoot(paths: Array<String>): Int

  /** A file the native Frida scan flagged, with the number of Frida words it holds. */
  class FridaScanResult(val filePath: String, val wordCount: Int)

  companion object {
    @JvmField
    val instance = SardineNativeMethods()

    /** Whether the native library loaded. */
    @JvmStatic
    val isLibraryLoaded: Boolean = try {
      System.loadLibrary("mdisdk")
      true
    } catch (e: UnsatisfiedLinkError) {
      false
    }

    /** Returns the flagged file, or null when the scan finds nothing. */
    @JvmStatic
    external fun detectFrida(): FridaScanResult?
  }
}
