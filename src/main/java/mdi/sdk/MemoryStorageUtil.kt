/*
 * Reads system memory info and filesystem sizes, and returns null instead of throwing when a
 * lookup fails. Each byte figure is the StatFs block size multiplied by a block count.
 * getStatFsForPath chooses one of the app's external files directories to build that StatFs.
 */
package mdi.sdk

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.File

object MemoryStorageUtil {
  fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo? {
    return try {
      // The cast is nullable, so a missing service gives null rather than a cast failure.
      val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
      val memoryInfo = ActivityManager.MemoryInfo()
      if (activityManager != null) {
        activityManager.getMemoryInfo(memoryInfo)
        memoryInfo
      } else {
        null
      }
    } catch (e: Throwable) {
      null
    }
  }

  /**
   * For example, 4096-byte blocks × 1,000,000 blocks gives 4,096,000,000 bytes. getCapacityBytes
   * computes the same product.
   */
  fun getTotalBytes(stat: StatFs): Long? {
    return try {
      stat.blockSizeLong * stat.blockCountLong
    } catch (e: Throwable) {
      null
    }
  }

  /**
   * Counts only blocks available to the app, which can be fewer than the free blocks counted by
   * getFreeBytes.
   */
  fun getAvailableBytes(stat: StatFs): Long? {
    return try {
      stat.blockSizeLong * stat.availableBlocksLong
    } catch (e: Throwable) {
      null
    }
  }

  fun getFreeBytes(stat: StatFs): Long? {
    return try {
      stat.blockSizeLong * stat.freeBlocksLong
    } catch (e: Throwable) {
      null
    }
  }

  fun getCapacityBytes(stat: StatFs): Long? {
    return try {
      stat.blockSizeLong * stat.blockCountLong
    } catch (e: Throwable) {
      null
    }
  }

  fun getStatFsForPath(context: Context, targetFile: File?): StatFs? {
    val state = Environment.getExternalStorageState()
    // Gives up when external storage is mounted and not emulated. Only emulated or unmounted
    // states go on to the directory search.
    if ((state == Environment.MEDIA_MOUNTED || state == Environment.MEDIA_MOUNTED_READ_ONLY) &&
      !Environment.isExternalStorageEmulated()
    ) {
      return null
    }

    val externalDirs = context.getExternalFilesDirs(null)
    if (externalDirs == null) {
      return null
    }

    val targetPath = targetFile?.absolutePath
    var chosenDir: File? = null
    // Takes the first non-null directory, or, when a target path is given, the first whose path
    // does not contain it. With target /storage/emulated/0/x and dirs
    // [/storage/emulated/0/x/files, /storage/AB12/files], the second is chosen.
    for (dir in externalDirs) {
      if (dir == null) {
        continue
      }
      if (targetPath == null || targetPath.isEmpty()) {
        chosenDir = dir
        break
      }
      val dirPath = dir.absolutePath
      if (!dirPath.contains(targetPath)) {
        chosenDir = dir
        break
      }
    }

    // Returns null when no directory qualifies, including when the list is empty.
    return if (chosenDir != null) {
      StatFs(chosenDir.path)
    } else {
      null
    }
  }
}
