package com.galtarix.nurselock

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import expo.modules.kotlin.ModuleHost
import expo.modules.nurselocklocking.NurseLockBootReceiver
import expo.modules.nurselocklocking.NurseLockEnforcementService
import expo.modules.nurselocklocking.NurseLockLockingModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric and plays the host's part: it creates the Expo module as Expo
 * would and runs the calls of a file (-Dcalls=FILE), one a line. `name [json args]` calls the
 * module; `@foreground PKG`, `@wait MS`, `@tap` and `@boot` act as the device and the user would.
 * Left out of the default test run; see README.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  private var service: ServiceController<NurseLockEnforcementService>? = null
  private var startId = 0

  @Test
  fun run() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val context = activity.application
    // The user has granted the overlay permission.
    ShadowSettings.setCanDrawOverlays(true)
    val host = ModuleHost(NurseLockLockingModule(), context) { name, body ->
      println("  event $name ${JSONObject.wrap(body)}")
    }
    val file = File(System.getProperty("calls") ?: "examples/calls.txt")
    for (line in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      println("> $line")
      val command = line.substringBefore(' ')
      val argument = line.substringAfter(' ', "").trim()
      when (command) {
        "@foreground" -> {
          val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
          shadowOf(usageStats).addEvent(argument, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        }
        "@wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(argument.toLong()))
        "@tap" -> overlayButton(context)?.performClick() ?: println("  no overlay")
        "@boot" -> NurseLockBootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        else -> {
          val args: List<Any?> = if (argument.isEmpty()) emptyList() else fromJson(JSONArray(argument)) as List<Any?>
          host.call(command, args)
            .onSuccess { println("  ${JSONObject.wrap(it)}") }
            .onFailure { println("  rejected: ${it.message}") }
        }
      }
      shadowOf(Looper.getMainLooper()).idle()
      handleServiceRequests(context)
      shadowOf(Looper.getMainLooper()).idle()
    }
    host.destroy()
  }

  /** Starts and stops the enforcement service as Android would when the app asks for it. */
  private fun handleServiceRequests(context: Context) {
    val application = shadowOf(context as android.app.Application)
    while (true) {
      val started = application.nextStartedService
      val stopped = application.nextStoppedService
      if (started == null && stopped == null) return
      if (started != null) {
        service = service?.withIntent(started)?.startCommand(0, ++startId)
          ?: Robolectric.buildService(NurseLockEnforcementService::class.java, started).create().startCommand(0, ++startId)
      }
      if (stopped != null) {
        service?.destroy()
        service = null
      }
    }
  }

  private fun overlayButton(context: Context): Button? {
    val windowManager: ShadowWindowManagerImpl = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))
    fun find(view: View): Button? = when (view) {
      is Button -> view
      is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
      else -> null
    }
    return windowManager.views.firstNotNullOfOrNull { find(it) }
  }

  /** JSON as JS values reach the host: numbers as Double, arrays as lists, objects as maps. */
  private fun fromJson(value: Any?): Any? = when (value) {
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is Number -> value.toDouble()
    JSONObject.NULL -> null
    else -> value
  }
}
