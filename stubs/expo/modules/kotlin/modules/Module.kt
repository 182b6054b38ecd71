// Stand-in for Expo's module API (expo-modules-core, expo.modules.kotlin.modules.Module): the members
// SardineExpoConfigModule uses. expo-modules-core is served only as Kotlin sources that need Expo's
// whole Android build; this plain version replaces it here and stays out of the SDK's jar.
package expo.modules.kotlin.modules

abstract class Module {
  abstract fun definition(): ModuleDefinitionData
}
