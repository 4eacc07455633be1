/*
 * Tests the doctor chat in two ways. The first test drives the real activity: it opens the chat
 * from Home, sends typed and quick-reply questions, checks that history survives activity
 * recreation, and clears the chat. The other tests call the offline fallback reply generator
 * directly. They check which topic wins for a message and how the profile and follow-up answers
 * shape the text. Every direct reply also passes through the 50-word check in reply. Stored data
 * is wiped before each test so that no history or profile carries over.
 */
package com.example.facedoctor

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.facedoctor.data.model.ClinicalFollowUpAnswers
import com.example.facedoctor.data.model.UserProfile
import com.example.facedoctor.data.network.DirectGeminiVisionService
import com.example.facedoctor.data.network.enforceWordLimit
import com.example.facedoctor.data.network.generateSmartFallbackResponse
import com.example.facedoctor.data.repository.PersistentSkinStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun reset() {
        // Stored scans, profile and chat history are cleared before each test, so the opening
        // greeting and bubble counts start from a known state.
        PersistentSkinStorage.clearAllData(ApplicationProvider.getApplicationContext())
        rule.waitForIdle()
    }

    /**
     * A bubble matches when a node carries the role tag and any of its descendants contains the
     * text as a substring. This is why emoji prefixes or extra sentences do not break the match.
     */
    private fun bubble(tag: String, text: String): SemanticsMatcher =
        hasTestTag(tag) and hasAnyDescendant(hasText(text, substring = true))

    private fun count(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().size

    /**
     * Doctor replies may arrive after the send click returns, so the test polls the semantics tree
     * for up to 10 seconds instead of asserting right away.
     */
    private fun waitForBubble(tag: String, text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(bubble(tag, text)).fetchSemanticsNodes().isNotEmpty() }

    private fun assertInHistory(tag: String, text: String) {
        // Scrolls the chatMessages container to the matching bubble before asserting, so older
        // messages pushed out of view by newer ones are still found.
        rule.onNodeWithTag("chatMessages").performScrollToNode(bubble(tag, text))
        rule.onNode(bubble(tag, text)).assertExists()
    }

    @Test
    fun chatFromHomeAnswersOfflineKeepsHistoryAndClears() {
        rule.onNodeWithText("Ask the doctor").performScrollTo().performClick()
        rule.onNode(bubble("doctorBubble", "Namaste!")).assertExists()

        rule.onNode(hasSetTextAction()).performTextInput("Can I pop my pimple?")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.onNode(bubble("userBubble", "Can I pop my pimple?")).assertExists()
        // The user bubble is checked right after sending, but the reply is awaited. Picking
        // wording is expected for a question about popping a pimple.
        waitForBubble("doctorBubble", "don't pop or pick")

        // Tapping a quick-reply chip sends its question. The user bubble is matched without the
        // emoji, which works because the match is on a substring.
        rule.onNodeWithText("⏳ How long until I see results?").performClick()
        waitForBubble("doctorBubble", "2-4 weeks")
        rule.onNode(bubble("userBubble", "How long until I see results?")).assertExists()

        // Recreating the activity rebuilds the UI from storage, so the three asserted messages
        // prove that the history was persisted and not just kept in memory.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertInHistory("userBubble", "Can I pop my pimple?")
        assertInHistory("doctorBubble", "don't pop or pick")
        assertInHistory("userBubble", "How long until I see results?")

        rule.onNodeWithContentDescription("Clear chat").performClick()
        rule.waitForIdle()
        // After clearing, exactly one doctor bubble should remain, and it must be the greeting. No
        // user bubbles should remain.
        assertEquals(0, count("userBubble"))
        assertEquals(1, count("doctorBubble"))
        rule.onNode(bubble("doctorBubble", "Namaste!")).assertExists()
    }

    /**
     * Every direct reply must have at most 50 whitespace-separated words. The reply text is also
     * passed as the assertion message, so a failure prints the full answer.
     */
    private fun reply(message: String, profile: UserProfile = UserProfile(), followUp: ClinicalFollowUpAnswers? = null) =
        DirectGeminiVisionService.generateSmartFallbackResponse(message, profile, followUp).also {
            assertTrue(it, it.split(Regex("\\s+")).size <= 50)
        }

    @Test
    fun pickingWinsOverOtherTopicsAndWarnsAboutMarksOnlyWhenTheyHappen() {
        // The message also mentions feeling ugly, yet the picking answer must win. The sunscreen
        // advice depends only on leavesDarkBrownMarksAfterHealing.
        val marks = reply("i feel ugly, can i squeeze this pimple?", followUp = ClinicalFollowUpAnswers(leavesDarkBrownMarksAfterHealing = true))
        assertTrue(marks, marks.contains("don't pop or pick") && marks.contains("sunscreen"))
        val noMarks = reply("can i pop it?", followUp = ClinicalFollowUpAnswers(leavesDarkBrownMarksAfterHealing = false))
        assertFalse(noMarks, noMarks.contains("sunscreen"))
    }

    @Test
    fun feelingLowOrBulliedGetsReassurance() {
        val text = reply("kids at school bully me and i feel so low")
        assertTrue(text, text.contains("doesn't define you") && text.contains("cortisol"))
    }

    @Test
    fun foodAndLifestyleGivesTheDailyHabitsAndMindsAHumidClimate() {
        // Only the humid profile should get the climate line and the water amount. The moderate
        // climate must not mention sweating.
        val humid = reply("does dairy cause breakouts?", UserProfile(climate = "Hot & Humid / Tropical"))
        assertTrue(humid, humid.contains("2.5-3 litres") && humid.contains("Hot & Humid / Tropical weather"))
        val moderate = reply("what food should i avoid?", UserProfile(climate = "Moderate / Urban"))
        assertFalse(moderate, moderate.contains("sweating"))
    }

    @Test
    fun timelineQuestionsGetTwoToFourWeeks() {
        val text = reply("how long will my acne take to clear?")
        assertTrue(text, text.contains("2-4 weeks"))
    }

    @Test
    fun generalAnswerUsesTheProfileAndTheFollowUpHints() {
        val profile = UserProfile(name = "Asha", skinType = "Oily", climate = "Dry / Cold")
        val fungal = reply("how do i get a glow?", profile, ClinicalFollowUpAnswers(hasScalpDandruffOrItchyForehead = true))
        // The general answer greets the user by name and puts the skin type in lower case, for
        // example "oily skin in Dry / Cold weather". The dandruff flag adds the fungal hint.
        assertTrue(fungal, fungal.startsWith("Hi Asha!") && fungal.contains("oily skin in Dry / Cold weather") && fungal.contains("fungal"))
        val marks = reply("which cleanser?", profile, ClinicalFollowUpAnswers(leavesDarkBrownMarksAfterHealing = true))
        assertTrue(marks, marks.contains("SPF 50") && !marks.contains("fungal"))
        val none = reply("which cleanser?", profile, null)
        assertFalse(none, none.contains("SPF 50") || none.contains("fungal"))
    }

    @Test
    fun enforceWordLimitKeepsTheFirstWords() {
        // Runs of spaces and newlines count as one separator and leading or trailing space is
        // dropped. With limit 3, " one  two\nthree four five " keeps "one two three". A text under
        // the limit is only trimmed.
        assertEquals("one two three", DirectGeminiVisionService.enforceWordLimit(" one  two\nthree four five ", 3))
        assertEquals("short answer", DirectGeminiVisionService.enforceWordLimit(" short answer ", 50))
    }
}
