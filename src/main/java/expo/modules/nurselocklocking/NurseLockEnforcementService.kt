/*
 * Runs as a foreground service whose main-looper timer reads new usage events on each tick to
 * learn the foreground app, then decides whether to cover that app with an overlay. When the
 * schedule is in force and that app is blocked, a hard lock blocks it outright. Otherwise the
 * seconds since the last tick go to free allowance, then to balance, and the app is blocked unless
 * they were covered. The fields carry the tick baselines, the last foreground app and the shown
 * overlay from one tick to the next, and stopEnforcement undoes all of it.
 */
package expo.modules.nurselocklocking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * While enforcement is on, watches which app is in the foreground and keeps each blocked app
 * behind an overlay unless free allowance or earned balance covers the time spent in it.
 */
class NurseLockEnforcementService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Checked by onStartCommand so a repeated start neither posts a second tick nor resets the
   * baselines.
   */
  private var polling = false
  /** Elapsed realtime of the last tick, so wall clock changes neither add nor drop charged time. */
  private var lastTickAt = 0L
  /** Wall clock time up to which usage events have been read. */
  private var eventsReadUntil = 0L
  /**
   * Keeps its value across ticks that bring no new events; it is null until the first foreground
   * move after start.
   */
  private var foregroundPackage: String? = null
  /**
   * Lets the enforcement broadcast go out once for each newly blocked package, not on every tick.
   */
  private var blockedPackage: String? = null
  /**
   * While this is set, showOverlay returns early, so at most one overlay is attached.
   */
  private var overlay: View? = null

  /**
   * The interval is read again on each tick, so a changed interval applies from the next delay.
   */
  private val tick = object : Runnable {
    override fun run() {
      poll()
      if (polling) handler.postDelayed(this, NurseLockPreferences.pollIntervalMs(this@NurseLockEnforcementService))
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A restart with no intent starts again, as ACTION_START does.
    if (
      intent?.action == NurseLockEnforcementContract.ACTION_STOP ||
      !NurseLockPreferences.isEnabled(this) ||
      NurseLockPreferences.blockedPackages(this).isEmpty()
    ) {
      stopEnforcement()
      stopSelf()
      return START_NOT_STICKY
    }
    startForeground(NOTIFICATION_ID, notification())
    NurseLockPreferences.setRunning(this, true)
    if (!polling) {
      polling = true
      // These are the baselines: the first tick charges only time since now, and older usage
      // events are never read, so an app already in front stays unknown until it comes to the
      // foreground again.
      lastTickAt = SystemClock.elapsedRealtime()
      eventsReadUntil = System.currentTimeMillis()
      handler.postDelayed(tick, NurseLockPreferences.pollIntervalMs(this))
    }
    return START_STICKY
  }

  override fun onDestroy() {
    stopEnforcement()
    super.onDestroy()
  }

  private fun stopEnforcement() {
    polling = false
    handler.removeCallbacks(tick)
    removeOverlay()
    blockedPackage = null
    NurseLockPreferences.setRunning(this, false)
    NurseLockPreferences.setRestrictionsApplied(this, false)
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  /**
   * Example: 1000 ms between ticks charges 1.0 second; if the main thread was held up and 2500 ms
   * passed, 2.5 seconds are charged at once.
   */
  private fun poll() {
    val now = System.currentTimeMillis()
    val elapsed = SystemClock.elapsedRealtime()
    val seconds = (elapsed - lastTickAt) / 1000.0
    lastTickAt = elapsed
    // Events at the current millisecond are read too; the query's end is exclusive.
    updateForegroundPackage(eventsReadUntil, now + 1)
    // The next query starts where this one ended, so no millisecond is read twice or skipped.
    eventsReadUntil = now + 1

    val blockedPackages = NurseLockPreferences.blockedPackages(this)
    val inForce = NurseLockPreferences.isEnabled(this) &&
      blockedPackages.isNotEmpty() &&
      NurseLockPreferences.isScheduleActive(this, now)
    // This is true whenever the schedule is in force, even when no blocked app is in front.
    NurseLockPreferences.setRestrictionsApplied(this, inForce)

    val packageName = foregroundPackage
    // Hard lock is checked first, so under it nothing is charged; chargeTime may spend part of the
    // balance even when it then returns false.
    if (inForce && packageName != null && packageName in blockedPackages &&
      (NurseLockPreferences.isHardLockActive(this, now) || !chargeTime(packageName, seconds, now))
    ) {
      block(packageName)
    } else {
      unblock()
    }
  }

  /** The newest move to the foreground since the last tick; between events the last one stays. */
  private fun updateForegroundPackage(beginAt: Long, endAt: Long) {
    val usageStats = getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return
    val events = usageStats.queryEvents(beginAt, endAt) ?: return
    val event = UsageEvents.Event()
    // Events come oldest first, so the last foreground move in the window wins.
    while (events.getNextEvent(event)) {
      // ACTIVITY_RESUMED, from Android Q on, has the same value.
      @Suppress("DEPRECATION")
      if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) foregroundPackage = event.packageName
    }
  }

  /**
   * Charges the seconds first to the free allowance, then to the balance. Returns whether they were
   * covered in full.
   */
  private fun chargeTime(packageName: String, seconds: Double, endedAt: Long): Boolean {
    // Example: of 2.0 seconds, if the allowance takes 1.5, the remaining 0.5 goes to the balance;
    // if it takes all 2.0, nothing more is charged.
    val remaining = seconds - NurseLockPreferences.consumeFreeAllowance(this, packageName, seconds)
    if (remaining <= 0.0) return true
    val balance = NurseLockPreferences.balanceSeconds(this)
    // With remaining 1.0 and balance 0.4, 0.4 is spent, the balance becomes 0 and the result is
    // false, so the tick blocks.
    val spent = minOf(remaining, balance)
    if (spent > 0.0) {
      val newBalance = balance - spent
      NurseLockPreferences.setBalanceSeconds(this, newBalance)
      // A spend of 1.5 with endedAt 10_000 is logged as 8_500.0 to 10_000.0; endedAt is wall clock
      // time, while the seconds came from elapsed realtime.
      NurseLockPreferences.appendSpendEvent(
        this,
        packageName,
        spent,
        endedAt - spent * 1000.0,
        endedAt.toDouble(),
      )
      broadcast(NurseLockEnforcementContract.EVENT_BALANCE) {
        putExtra(NurseLockEnforcementContract.EXTRA_PACKAGE_NAME, packageName)
        putExtra(NurseLockEnforcementContract.EXTRA_SPENT_SECONDS, spent)
        putExtra(NurseLockEnforcementContract.EXTRA_BALANCE_SECONDS, newBalance)
      }
    }
    return spent >= remaining
  }

  /**
   * Without the overlay permission the heartbeat and broadcast still happen, but nothing covers
   * the app.
   */
  private fun block(packageName: String) {
    if (Settings.canDrawOverlays(this)) showOverlay(packageName)
    NurseLockPreferences.heartbeat(this, packageName)
    if (blockedPackage != packageName) {
      blockedPackage = packageName
      broadcast(NurseLockEnforcementContract.EVENT_ENFORCEMENT) {
        putExtra(NurseLockEnforcementContract.EXTRA_PACKAGE_NAME, packageName)
      }
    }
  }

  /**
   * Clearing blockedPackage means a later block of the same package is announced again.
   */
  private fun unblock() {
    removeOverlay()
    blockedPackage = null
    NurseLockPreferences.heartbeat(this, null)
  }

  /**
   * The button keeps the package it was built with; while an overlay is shown, a call for any
   * package changes nothing.
   */
  private fun showOverlay(packageName: String) {
    if (overlay != null) return
    val title = TextView(this).apply {
      text = NurseLockPreferences.overlayTitle(this@NurseLockEnforcementService)
      textSize = 24f
      setTextColor(Color.WHITE)
    }
    val message = TextView(this).apply {
      text = NurseLockPreferences.overlayMessage(this@NurseLockEnforcementService)
      textSize = 16f
      setTextColor(Color.WHITE)
    }
    val button = Button(this).apply {
      text = "Earn time"
      setOnClickListener { onEarnTime(packageName) }
    }
    val view = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(Color.rgb(16, 24, 32))
      addView(title)
      addView(message)
      addView(button)
    }
    @Suppress("DEPRECATION")
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      WindowManager.LayoutParams.TYPE_PHONE
    }
    // Neither FLAG_NOT_FOCUSABLE nor FLAG_NOT_TOUCHABLE is set, so the opaque full-screen window
    // takes the touches meant for the app beneath.
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT,
      type,
      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.OPAQUE,
    )
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
    overlay = view
  }

  private fun removeOverlay() {
    val view = overlay ?: return
    overlay = null
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(view)
  }

  /**
   * A later tick adds a new overlay if a blocked app without covered time is still in front.
   */
  private fun onEarnTime(packageName: String) {
    NurseLockPreferences.recordPendingAction(
      this,
      packageName,
      hardLockActive = NurseLockPreferences.isHardLockActive(this),
    )
    broadcast(NurseLockEnforcementContract.EVENT_PENDING_ACTION) {
      putExtra(NurseLockEnforcementContract.EXTRA_PACKAGE_NAME, packageName)
    }
    removeOverlay()
    packageManager.getLaunchIntentForPackage(this.packageName)?.let {
      startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
  }

  /** Events go to this package alone, where the module forwards them to JS. */
  private fun broadcast(eventType: String, extras: Intent.() -> Unit) {
    sendBroadcast(
      Intent(NurseLockEnforcementContract.ACTION_EVENT)
        .setPackage(packageName)
        .putExtra(NurseLockEnforcementContract.EXTRA_EVENT_TYPE, eventType)
        .apply(extras),
    )
  }

  private fun notification(): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      manager.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "App blocking", NotificationManager.IMPORTANCE_LOW),
      )
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    return builder
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(applicationInfo.loadLabel(packageManager))
      .setOngoing(true)
      .build()
  }

  private companion object {
    const val CHANNEL_ID = "nurselock.enforcement"
    const val NOTIFICATION_ID = 7422
  }
}
