/*
 * A Robolectric start-up test on a 360×640dp xhdpi configuration. Native graphics mode lets the
 * decor view render real pixels into a bitmap. The test waits for a real request to reach the
 * backend, checks the three tab labels, and then writes the drawn window to disk.
 */
package com.seltarix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import com.seltarix.app.testing.StandInAppRule
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: the stand-in backend runs, MainActivity starts pointed at it through the app's
 * own address setting, the home tab shows, and the first screen is saved to target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    private val standIn = StandInAppRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule(standIn).around(compose) makes the backend start before the activity launches and
     * stop only after the compose rule has finished.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test fun startsOnTheHomeTabAgainstTheStandIn() {
        // This waits up to 10 seconds for the features request to be recorded. It proves the
        // activity reached the backend before any screen check runs.
        compose.waitUntil(10_000) { "GET api/features" in standIn.backend.requests() }
        // onFirst lets a label match several nodes; one visible match is enough.
        listOf("首页", "订单", "我的").forEach { compose.onAllNodesWithText(it).onFirst().assertIsDisplayed() }
        // This settles any pending recomposition so the capture shows the final frame.
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // At xhdpi, which is 2×, the 360×640dp window gives a 720×1280 pixel bitmap.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val file = File("target/app-start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Only a non-empty file is checked; the pixels are not compared with anything.
        assertTrue(file.length() > 0)
    }
}
