/*
 * On the Account page a user creates a Nostr key (its 12-word phrase and npub shown and
 * copied), forgets it after confirming, imports the NIP-19 nsec and the NIP-06 phrase, and has a
 * phrase with the wrong word count refused with its message. Also holds the page helpers the
 * backup and relay tests share.
 */
package ee.alnoria.obdlogger

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import ee.alnoria.obdlogger.nostr.Crypto
import ee.alnoria.obdlogger.nostr.Nip06
import ee.alnoria.obdlogger.nostr.NostrAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Account tab, then the Account row of its menu, as a user reaches the Account page. */
internal fun ComposeTestRule.openAccountPage() {
    onNode(isSelectable() and hasText("Account")).performClick()
    onNode(hasText("No key yet", substring = true) or hasText("Signed in", substring = true)).performClick()
}

/** Scrolls the page to the first node showing [text] and taps it, which must be enabled. */
internal fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    onNode(hasScrollAction()).performScrollToNode(hasText(text, substring))
    // The accessibility click: a touch could land on the navigation bar drawn over the list's end.
    onAllNodesWithText(text, substring)[0].assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
}

/** Types [value] into the text field labelled [label], replacing what it held. */
internal fun ComposeTestRule.type(label: String, value: String) {
    onNode(hasScrollAction()).performScrollToNode(hasText(label, substring = true))
    onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(value)
}

/** Waits up to 20 s for a node showing [text]. */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

@RunWith(RobolectricTestRunner::class)
class NostrKeyTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        Fixture.keyStore()
        NostrAccount.forget()
    }

    @After
    fun tearDown() = NostrAccount.forget()

    private fun clip() = compose.activity.getSystemService(ClipboardManager::class.java)!!
        .primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun createCopyForgetAndImportKeys() {
        compose.openAccountPage()
        compose.tap("Create a key")
        val account = NostrAccount.current!!
        val phrase = NostrAccount.exportMnemonic()!!
        val words = phrase.split(" ")
        assertEquals(12, words.size)
        compose.onNodeWithText("Write these 12 words down", substring = true).assertExists()
        compose.onNodeWithText("12. ${words[11]}").assertExists()
        compose.onNodeWithText(account.npub).assertExists()
        // The phrase shown is the one that brings this very key back.
        assertEquals(account.pubkeyHex, Crypto.toHex(Crypto.pubkeyFromPrivate(Nip06.keyFromMnemonic(phrase))))

        compose.tap("Copy public key")
        assertEquals(account.npub, clip())
        compose.tap("Copy recovery phrase")
        assertEquals(phrase, clip())
        compose.tap("Show secret key and phrase")
        compose.tap("Copy secret key")
        assertEquals(NostrAccount.exportNsec(), clip())

        compose.tap("Forget this key")
        compose.onNodeWithText("Forget").performClick()
        compose.waitForText("Create a key")
        assertNull(NostrAccount.current)

        compose.type("Secret key", "nsec1vl029mgpspedva04g90vltkh6fvh240zqtv9k0t9af8935ke9laqsnlfe5")
        compose.tap("Import secret key")
        compose.waitForText("npub10elfcs4fr0l0r8af98jlmgdh9c8tcxjvz9qkw038js35mp4dma8qzvjptg", substring = false)

        compose.tap("Forget this key")
        compose.onNodeWithText("Forget").performClick()
        compose.type("Recovery phrase", "leader monkey parrot")
        compose.tap("Import phrase")
        assertEquals("A recovery phrase is 12 or 24 words; this one has 3", ShadowToast.getTextOfLatestToast())
        assertNull(NostrAccount.current)
        compose.type("Recovery phrase", "leader monkey parrot ring guide accident before fence cannon height naive bean")
        compose.tap("Import phrase")
        compose.waitForText("npub1zutzeysacnf9rru6zqwmxd54mud0k44tst6l70ja5mhv8jjumytsd2x7nu", substring = false)
        assertEquals("7f7ff03d123792d6ac594bfa67bf6d0c0ab55b6b1fdb6249303fe861f1ccba9a", Crypto.toHex(NostrAccount.privateKey()!!))
    }
}
