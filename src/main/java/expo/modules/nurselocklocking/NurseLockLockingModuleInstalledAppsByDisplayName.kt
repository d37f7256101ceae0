package expo.modules.nurselocklocking

import java.util.Locale

// Orders installed app entries by their display name, ignoring case.
public class NurseLockLockingModuleInstalledAppsByDisplayName : Comparator<Map<String, Any?>> {
  /**
   * Each entry must have a non-null String displayName, otherwise the cast throws.
   */
  public override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int = compareValues((a["displayName"] as String).lowercase(Locale.getDefault()), (b["displayName"] as String).lowercase(Locale.getDefault()))
}
