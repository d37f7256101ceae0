/*
 * Builds a result map from an argument array, with element 0 as a nullable String revision and
 * element 1 as a Double; scheduled and activated are always false.
 */
package expo.modules.nurselocklocking

public class NurseLockLockingModuleScheduleSelectionActivationBody : Function1<Array<Any?>,
    Map<String, Any?>> {
  public override operator fun invoke(it: Array<Any?>): Map<String, Any?> {
    // For example, ["r1", 5] gives effectiveAtMs 5.0; a short array or a non-Number second element
    // throws.
    return mapOf("revision" to it[0] as String?, "effectiveAtMs" to (it[1] as Number).toDouble(), "scheduled" to false, "activated" to false)
  }
}
