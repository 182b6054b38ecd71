// Stand-in for Expo's module API (expo-modules-core: ModuleDefinition, ModuleDefinitionBuilder.Name,
// ModuleDefinitionData): the members SardineExpoConfigModule uses, and the registered name a host
// reads. Replaces expo-modules-core, which needs Expo's whole Android build; stays out of the jar.
package expo.modules.kotlin.modules

class ModuleDefinitionData(val name: String)

class ModuleDefinitionBuilder(private val module: Module) {
  private var name: String? = null

  // The name JavaScript uses to look the module up; without it Expo takes the class's simple name.
  fun Name(name: String) {
    this.name = name
  }

  fun buildModule() = ModuleDefinitionData(name ?: module.javaClass.simpleName)
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).buildModule()
