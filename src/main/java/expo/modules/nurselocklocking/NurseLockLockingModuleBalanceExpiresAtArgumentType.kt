/*
 * Returns, when invoked, the reflected KType for a nullable Double, so null is part of the type.
 */
package expo.modules.nurselocklocking

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object NurseLockLockingModuleBalanceExpiresAtArgumentType : Function0<KType> {
  public override operator fun invoke(): KType {
    return typeOf<Double?>()
  }
}
