/*
 * Launches MainActivity under Robolectric and checks the app's start. The first test checks that
 * Home is the selected tab and saves a screenshot of the root. It then clicks each tab in turn and
 * waits for text from that tab's screen. The second test reads the permission request from the
 * shadow activity, grants it, recreates the activity and checks that no new request follows.
 */
package com.example.facedoctor

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The start: MainActivity opens Home with the bottom bar, each tab opens its screen, and the
 * notification permission is asked for once. Also writes the first screen to target/start/home.png.
 */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matching on a click action as well as the label picks the bottom-bar item rather than any
     * other text with the same words.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction())

    @Test
    fun startsOnHomeAndEachTabOpensItsScreen() {
        rule.waitForIdle()
        tab("Home").assertIsSelected()
        File("target/start").mkdirs()
        File("target/start/home.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Each pair holds a tab label and text expected on its screen, matched as a
        // case-insensitive substring; Home comes last, so its selection is checked again after it
        // was left.
        for ((label, shows) in listOf("Routine" to "Morning", "Insights" to "Trends", "More" to "Data privacy", "Home" to "Scan")) {
            tab(label).performClick()
            rule.waitForIdle()
            tab(label).assertIsSelected()
            rule.waitUntil(5_000) { rule.onAllNodesWithText(shows, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun asksForNotificationsOnceUntilGranted() {
        rule.waitForIdle()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The recreated activity finds the permission already granted, so a null
        // lastRequestedPermission shows it asks no second time.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertNull(shadowOf(rule.activity).lastRequestedPermission)
    }
}
