// Stand-in for the host's part of Expo's bridge: it creates a module with an AppContext, converts
// JS values (numbers as Double, arrays as lists, objects as maps, null) to each declared argument
// type, calls the function's body and gives back its value, or its exception's message as the
// rejection. Events that the module sends go to the listener.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

class ModuleHost(
  private val module: Module,
  context: Context,
  eventListener: (String, Map<String, Any?>?) -> Unit,
) {
  private val definition: ModuleDefinitionData

  init {
    module.appContext = AppContext(context, eventListener)
    definition = module.definition()
    definition.onCreate.forEach { it() }
  }

  fun constant(name: String): Any? = definition.constants.getValue(name)()

  fun call(name: String, args: List<Any?>): Result<Any?> = runCatching {
    val function = definition.functions[name]
      ?: throw IllegalArgumentException("Function '$name' is not defined in module ${definition.name}.")
    require(args.size == function.argTypes.size) {
      "Function '$name' takes ${function.argTypes.size} arguments, got ${args.size}."
    }
    function.body(Array(args.size) { convert(args[it], function.argTypes[it]) })
  }

  fun destroy() {
    definition.onDestroy.forEach { it() }
  }

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      require(type.isMarkedNullable) { "Cannot assign null to non-nullable type $type." }
      return null
    }
    val kClass = type.classifier as KClass<*>
    fun mismatch(): Nothing = throw IllegalArgumentException("Cannot convert '$value' to $type.")
    return when {
      kClass == Double::class -> (value as? Number ?: mismatch()).toDouble()
      kClass == Int::class -> (value as? Number ?: mismatch()).toInt()
      kClass == Boolean::class -> value as? Boolean ?: mismatch()
      kClass == String::class -> value as? String ?: mismatch()
      kClass == List::class ->
        (value as? List<*> ?: mismatch()).map { convert(it, type.arguments[0].type!!) }
      kClass == Map::class -> (value as? Map<*, *> ?: mismatch()).entries.associate { (key, item) ->
        key.toString() to convert(item, type.arguments[1].type!!)
      }
      Record::class.java.isAssignableFrom(kClass.java) -> record(kClass, value as? Map<*, *> ?: mismatch())
      else -> mismatch()
    }
  }

  private fun record(kClass: KClass<*>, values: Map<*, *>): Any {
    val record = kClass.createInstance()
    kClass.memberProperties
      .filterIsInstance<KMutableProperty1<Any, Any?>>()
      .filter { it.javaField?.isAnnotationPresent(Field::class.java) == true && values.containsKey(it.name) }
      .forEach { it.set(record, convert(values[it.name], it.returnType)) }
    return record
  }
}
