package expo.modules.nurselocklocking

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object NurseLockLockingModuleSelectionEffectiveAtArgumentType : Function0<KType> {
  public override operator fun invoke(): KType {
    // Non-nullable Double, so this KType is not equal to Double?'s.
    return typeOf<Double>()
  }
}
