/*
 * Describes one locking configuration passed from JavaScript: which packages to block, on which
 * days and between which times. It also holds optional per-package free allowances, a time balance
 * and the text for the blocking overlay.
 */
package expo.modules.nurselocklocking

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class NurseLockConfigurationRecord : Record {
  @Field var enabled: Boolean = true
  @Field var blockedPackages: List<String> = emptyList()
  @Field var scheduleName: String? = null
  /**
   * Defaults to all seven day indices, 0 through 6.
   */
  @Field var scheduleDays: List<Int> = (0..6).toList()
  @Field var startHour: Int? = null
  @Field var startMinute: Int? = null
  @Field var endHour: Int? = null
  @Field var endMinute: Int? = null

  @Field var hardLock: Boolean = false

  @Field var repeats: Boolean = true

  @Field var freeAllowanceSecondsByPackage: Map<String, Double> = emptyMap()
  @Field var blockImmediately: Boolean = true
  @Field var thresholdSeconds: Double? = null
  @Field var balanceSeconds: Double? = null
  @Field var balanceExpiresAtMs: Double? = null
  @Field var pollIntervalMs: Int? = null
  @Field var overlayTitle: String? = null
  @Field var overlayMessage: String? = null
}
