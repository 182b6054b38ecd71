/*
 * Builds a JSON object holding the app's data directory and the directory that contains it.
 */
package mdi.sdk

import android.content.Context
import org.json.JSONObject

object DataDirInfo {
  fun getDataDirInfo(context: Context): JSONObject {
    return JSONObject().apply {
      // JSONObject.NULL keeps the key present when there is no parent, whereas putting a plain
      // null would remove it.
      put("parentDir", context.dataDir.parent ?: JSONObject.NULL)
      put("dataDir", context.applicationInfo.dataDir)
    }
  }
}
