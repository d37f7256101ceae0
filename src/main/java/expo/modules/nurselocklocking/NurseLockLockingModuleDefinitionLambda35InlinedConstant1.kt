package expo.modules.nurselocklocking

public class NurseLockLockingModuleDefinitionLambda35InlinedConstant1 : Function0<Any?> {
  /**
   * Always returns true, the same value on every call.
   */
  public override operator fun invoke(): Any? = true

}
