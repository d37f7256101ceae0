/*
 * Ignores its argument array and returns Unit on every call, doing no other work.
 */
package expo.modules.nurselocklocking

public class NurseLockLockingModuleRequestAuthorizationBody :
    Function1<Array<Any?>, Any?> {
  public override operator fun invoke(it: Array<Any?>): Any? = Unit

}
