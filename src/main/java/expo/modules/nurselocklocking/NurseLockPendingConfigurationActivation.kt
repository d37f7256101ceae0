/*
 * Holds a set of blocked package names, an enabled flag and effectiveAtMs as a Long; data class
 * equality compares all three.
 */
package expo.modules.nurselocklocking

public data class NurseLockPendingConfigurationActivation(
  val blockedPackages: Set<String>,
  val enabled: Boolean,
  val effectiveAtMs: Long
)
