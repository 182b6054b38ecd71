/*
 * Splits the permissions this app's manifest requests into denied and granted lists by asking the
 * package manager for each one's current state. Package info with the requested permissions is
 * loaded once at construction, using the PackageInfoFlags overload from API 33 on. Both lists come
 * back empty when nothing is requested or when a check throws, in which case the error is
 * reported.
 */
package mdi.sdk

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.caltenor.ai.mdisdk.MobileIntelligence

class PermissionScanner(context: Context) {

    val appContext = context
    val packageInfo: PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong())
            )
        } else {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        }

    fun getDeniedPermissions(): List<String> {
        try {
            val deniedPermissions = mutableListOf<String>()
            // forEach returns Unit, so the elvis return fires only when requestedPermissions is
            // null.
            packageInfo.requestedPermissions?.forEach { permission ->
                if (appContext.packageManager.checkPermission(
                        permission,
                        appContext.packageName
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    deniedPermissions.add(permission)
                }
            } ?: return emptyList()
            return deniedPermissions
        } catch (e: Exception) {
            MobileIntelligence.reportError(e)
        }
        return emptyList()
    }

    fun getGrantedPermissions(): List<String> {
        try {
            val grantedPermissions = mutableListOf<String>()
            // Mirrors getDeniedPermissions with the test inverted, so together the two lists cover
            // every requested permission.
            packageInfo.requestedPermissions?.forEach { permission ->
                if (appContext.packageManager.checkPermission(
                        permission,
                        appContext.packageName
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    grantedPermissions.add(permission)
                }
            } ?: return emptyList()
            return grantedPermissions
        } catch (e: Exception) {
            MobileIntelligence.reportError(e)
        }
        return emptyList()
    }
}
