/*
 * Robolectric UI tests that launch MainActivity on a 400x900dp xhdpi screen with native graphics.
 * The first test checks the start screen's texts and prints every text in the unmerged semantics
 * tree. It then saves a PNG of the window and checks that the image is not blank. The second test
 * taps the enrollment button and checks that the screen shows the awaiting-approval state the
 * runtime holds.
 */
package com.zaltania.remoteassist

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.zaltania.remoteassist.agent.AgentState
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app as Android would, prints the screen's texts and saves a PNG of it (the README's start command). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp-xhdpi")
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 seconds until at least one node shows the text; waitUntil throws if none
     * ever does.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Walks the tree depth-first, joining each node's Text values with spaces and listing a node
     * before its children.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }) +
            node.children.flatMap(::texts)

    @Test
    fun startShowsTheAgentScreen() {
        compose.onNodeWithText("ZaltaNia Remote Assist").assertExists()
        compose.onNodeWithText("Parado").assertExists()
        compose.onNodeWithText("Solicitar enrollment").assertExists()
        compose.onNodeWithText("WSS mTLS: wss://assist.tvhelper.example/v1/agent/control").assertExists()
        compose.onNodeWithText("ADB TCP gerenciado no enrollment", substring = true).assertExists()
        // Printing the texts lets the test output show everything the screen holds.
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)

        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative, so it resolves against the test's working directory; mkdirs
        // creates the folders.
        val out = File("target/screenshots/main-activity.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Samples every 8th pixel in both directions. More than two distinct colours counts as
        // drawn content, e.g. a background plus text.
        val colours = (0 until bitmap.height step 8).flatMap { y -> (0 until bitmap.width step 8).map { x -> bitmap.getPixel(x, y) } }
        assertTrue("the screenshot is blank", colours.toSet().size > 2)
    }

    @Test
    fun requestFromTheScreenAwaitsApprovalOfTheSoftwareKey() {
        compose.onNodeWithText("Solicitar enrollment").performClick()
        compose.onNodeWithText("Enrollment iniciado; o serviço fará polling até a decisão.").assertExists()
        waitForText("Aguardando aprovação: ", substring = true)
        // Reads the state from the app's container, so the request id and fingerprint checked
        // below are the ones the runtime holds. The cast throws if the state is not
        // AwaitingApproval.
        val state = compose.activity.remoteAssistApplication().container.runtime.state.value as AgentState.AwaitingApproval
        compose.onNodeWithText("Aguardando aprovação: ${state.requestId}").assertExists()
        compose.onNodeWithText("SOFTWARE · ${state.keyFingerprint}").assertExists()
        // Checks only the prefix of the fingerprint format that fingerprintOf produces.
        assertTrue(state.keyFingerprint.startsWith("sha256:"))
    }
}
