package expo.modules.nurselocklocking

public class NurseLockLockingModuleScheduleSelectionActivationBody : Function1<Array<Any?>,
    Map<String, Any?>> {
  public override operator fun invoke(it: Array<Any?>): Map<String, Any?> {
    val castedArg0 = (it[0] as String?)
    // Any Number is widened, so an Int 1700 becomes 1700.0; null throws.
    val castedArg1 = (it[1] as Number).toDouble()
    return mapOf("revision" to castedArg0, "effectiveAtMs" to castedArg1, "scheduled" to false, "activated" to false)
  }
}
