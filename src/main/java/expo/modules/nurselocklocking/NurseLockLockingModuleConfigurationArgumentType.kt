/*
 * Returns, when invoked, the reflected KType for a non-null NurseLockConfigurationRecord.
 */
package expo.modules.nurselocklocking

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object NurseLockLockingModuleConfigurationArgumentType : Function0<KType> {
  public override operator fun invoke(): KType {
    return typeOf<NurseLockConfigurationRecord>()
  }
}
