/*
 * Renders AboutScreen alone in a Compose test rule under Robolectric. It checks the version text,
 * that license text naming the Apache License and kotlinx.coroutines exists, and that Back calls
 * onBack. The RuleChain registers ComponentActivity with the shadow package manager before the
 * compose rule starts, because that rule hosts its content in that activity.
 */
package com.calrelin.djiremote.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    private val compose = createComposeRule()

    // The compose rule hosts its content in a bare ComponentActivity, which the app's manifest
    // doesn't declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Registers the activity only if it is missing and hands back the wrapped statement
        // unchanged.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        base
    }.around(compose)

    @Test
    fun showsVersionAndLicensesAndGoesBack() {
        var back = 0
        compose.setContent { AboutScreen(onBack = { back++ }) }
        compose.onNodeWithText("Version 1.0").assertIsDisplayed()
        compose.onNodeWithText("Apache License", substring = true).assertExists()
        compose.onNodeWithText("kotlinx.coroutines", substring = true).assertExists()
        compose.onNodeWithText("Back").performClick()
        // The counter shows onBack ran exactly once for one click.
        assertEquals(1, back)
    }
}
