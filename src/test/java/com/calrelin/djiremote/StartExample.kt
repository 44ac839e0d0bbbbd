/*
 * Runs MainActivity under Robolectric and replays a step file named by the steps system property,
 * one command per line. Each step acts through the Compose rule or Host, then Host.pump and
 * waitForIdle settle services, network callbacks and the UI before the next line. wait repeats
 * that settling loop for the given time. The finally block stops every running service even when a
 * step throws.
 */
package com.calrelin.djiremote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: MainActivity under Robolectric, driven by the steps of a text file, one a
 * line (# starts a comment):
 *   tap TEXT | switch (the first on/off switch) | type LABEL = TEXT | wait SECONDS | print |
 *   screenshot FILE.png | ble NAME MAC | back
 *
 *   mvn -B test -Dtest=StartExample -Dsteps=examples/start.steps
 *
 * Its name is no test's, so the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Collects text depth-first: a node's editable text, then its own text values, then its
     * children's, so printed lines follow tree order.
     */
    private fun texts(n: SemanticsNode): List<String> =
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            n.children.flatMap { texts(it) }

    @Test
    fun run() {
        val host = Host()
        try {
            // Lines are trimmed first, so blank lines and indented comments are both skipped.
            for (line in File(System.getProperty("steps")).readLines().map { it.trim() }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> $line")
                // arg is everything after the first space, or empty for a bare command such as
                // back.
                val arg = line.substringAfter(' ', "")
                // tap clicks the first matching node. type matches the field holding the label
                // before " = " and replaces its text: "type Name = Garage" fills Name with
                // "Garage". ble splits at the last space, so the name may contain spaces.
                when (line.substringBefore(' ')) {
                    "tap" -> compose.onAllNodesWithText(arg).onFirst().performScrollTo().performClick()
                    "switch" -> compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
                    "type" -> compose.onNode(hasSetTextAction() and hasText(arg.substringBefore(" = ")))
                        .performScrollTo().performTextReplacement(arg.substringAfter(" = "))
                    "wait" -> {
                        // Seconds may be fractional: "wait 1.5" gives 1500 ms.
                        val end = System.currentTimeMillis() + (arg.toDouble() * 1000).toLong()
                        // Pumping every 100 ms lets work on other threads progress and be picked
                        // up between settles.
                        while (System.currentTimeMillis() < end) {
                            host.pump()
                            compose.waitForIdle()
                            Thread.sleep(100)
                        }
                    }
                    "print" -> texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  " + it.lineSequence().first().take(100)) }
                    "screenshot" -> File(arg).outputStream().use {
                        // The whole decorView is drawn; GraphicsMode NATIVE lets the draw render
                        // real pixels.
                        val v = compose.activity.window.decorView
                        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                        v.draw(Canvas(b))
                        // PNG is lossless, so the quality value 100 has no effect.
                        b.compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                    "ble" -> host.bleCamera(arg.substringBeforeLast(' '), arg.substringAfterLast(' '))
                    "back" -> compose.activity.onBackPressedDispatcher.onBackPressed()
                    else -> error("unknown step: $line")
                }
                // Runs after every step, wait included, so each next line sees a settled app.
                host.pump()
                compose.waitForIdle()
            }
        } finally {
            // Destroys services Host started so none outlive the run.
            host.stopAll()
        }
    }
}
