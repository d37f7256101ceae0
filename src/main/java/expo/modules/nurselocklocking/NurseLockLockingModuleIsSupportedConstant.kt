/*
 * Always yields true when invoked, with no condition checked, typed as Any?.
 */
package expo.modules.nurselocklocking

public class NurseLockLockingModuleIsSupportedConstant : Function0<Any?> {
  public override operator fun invoke(): Any? = true

}
