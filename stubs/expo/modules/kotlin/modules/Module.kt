// Stand-in for Expo's Module and its definition DSL, with only what NurseLockLockingModule uses.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.KType

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.eventListener(name, body)
  }
}

class AsyncFunctionComponent(
  val argTypes: List<KType>,
  val body: (Array<Any?>) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, () -> Any?>,
  val functions: Map<String, AsyncFunctionComponent>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val constants = linkedMapOf<String, () -> Any?>()
  private val functions = linkedMapOf<String, AsyncFunctionComponent>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constant(name: String, body: () -> Any?) {
    constants[name] = body
  }

  // The host delivers every event that a module sends, so the declared names are not kept.
  @Suppress("UNUSED_PARAMETER")
  fun Events(vararg names: String) {}

  /**
   * Stores the body for ModuleHost to call directly and at once. In Expo, an AsyncFunction is
   * called from JS and its result resolves a promise.
   */
  fun AsyncFunction(name: String, vararg argTypes: () -> KType, body: (Array<Any?>) -> Any?) {
    functions[name] = AsyncFunctionComponent(argTypes.map { it() }, body)
  }

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun build() = ModuleDefinitionData(name, constants, functions, onCreate, onDestroy)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
