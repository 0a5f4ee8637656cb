// Stand-in for the Expo modules runtime, which can't be had here: the definition DSL. It keeps
// the module's name and each async function's body by name, in the order they were declared, so
// that a host calls a function by name: its return value resolves the call, a throw rejects it.
package expo.modules.kotlin.modules

class ModuleDefinitionData(val name: String, val asyncFunctions: Map<String, () -> Any?>)

class ModuleDefinitionBuilder {
  private var name = ""
  private val asyncFunctions = LinkedHashMap<String, () -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    asyncFunctions[name] = body
  }

  fun build() = ModuleDefinitionData(name, asyncFunctions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
