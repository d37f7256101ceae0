/*
 * Returns, when invoked, the reflected KType for a non-null List whose elements are non-null
 * Strings.
 */
package expo.modules.nurselocklocking

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object NurseLockLockingModulePendingPackagesArgumentType : Function0<KType> {
  public override operator fun invoke(): KType {
    return typeOf<List<String>>()
  }
}
