/*
 * Returns, when invoked, the reflected KType for a non-null Double, which excludes null.
 */
package expo.modules.nurselocklocking

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object NurseLockLockingModulePendingEffectiveAtArgumentType : Function0<KType> {
  public override operator fun invoke(): KType {
    return typeOf<Double>()
  }
}
