package expo.modules.sardineexpoconfig

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The registered name below is the one JavaScript uses to look up this native module. The module
 * defines nothing else.
 */
class SardineExpoConfigModule : Module() {
  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    // Sets the name of the module that JavaScript code will use to refer to the module. Takes a string as an argument.
    Name("SardineExpoConfig")
  }
}
