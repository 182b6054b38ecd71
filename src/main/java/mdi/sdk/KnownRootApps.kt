package mdi.sdk

/**
 * Package names RootDetector looks up: apps that root a device, apps that hide root from other
 * apps, and apps that need root to patch or freeze other apps.
 */
object KnownRootApps {
    val rootingPackages = arrayOf(
        "com.topjohnwu.magisk",
        "eu.chainfire.supersu",
        "com.noshufou.android.su",
        "com.koushikdutta.superuser",
        "com.thirdparty.superuser",
        "com.kingroot.kinguser",
        "com.kingo.root",
    )

    val cloakingPackages = arrayOf(
        "com.devadvance.rootcloak",
        "com.devadvance.rootcloakplus",
        "de.robv.android.xposed.installer",
        "com.saurik.substrate",
        "com.amphoras.hidemyroot",
        "com.formyhm.hideroot",
    )

    val dangerousPackages = arrayOf(
        "com.koushikdutta.rommanager",
        "com.dimonvideo.luckypatcher",
        "com.chelpus.lackypatch",
        "com.ramdroid.appquarantine",
    )
}
