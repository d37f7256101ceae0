/*
 * Checks under Robolectric that MainActivity's content view starts with a child tagged "main" and
 * that a back press finishes the activity.
 */
package com.galtarix.nurselock

import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsWithMainComponentAndFinishesOnBack() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    assertEquals("main", content.getChildAt(0).tag)

    // onBackPressed is called directly, with no key event.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
