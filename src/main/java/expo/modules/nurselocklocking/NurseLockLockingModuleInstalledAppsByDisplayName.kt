package expo.modules.nurselocklocking

import java.util.Locale

// Orders installed app entries by their display name, ignoring case.
public class NurseLockLockingModuleInstalledAppsByDisplayName<T> : Comparator<T> {
  /**
   * Each element must be a map with a non-null String displayName, otherwise the cast throws.
   */
  public override fun compare(a: T, b: T): Int = compareValues(((a as Map<String, Any?>).get("displayName") as String).lowercase(Locale.getDefault()), ((b as Map<String, Any?>).get("displayName") as String).lowercase(Locale.getDefault()))
}
