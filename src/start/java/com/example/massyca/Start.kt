package com.example.massyca

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.example.massyca.data.UiState
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not a test; start.sh runs it through the "start" profile): MainActivity under
 * Robolectric, the Android host here, against the backend at massyca.baseUrl. Once the first
 * screen has loaded it prints the texts shown, writes target/start.png, and stops.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val vm = ViewModelProvider(rule.activity)[ClientViewModel::class.java]
        rule.waitUntil(30_000) {
            listOf(vm.categories.value, vm.popular.value, vm.bestsellers.value).none { it is UiState.Loading }
        }
        Thread.sleep(1_500)   // images and the entrance animation
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        val png = File("target", "start.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target", "start.txt").writeText(
            "Massyca — ${com.example.massyca.Config.BASE_URL}\n" + texts.joinToString("\n") { "  $it" } + "\nscreenshot: ${png.absolutePath}\n")
    }
}
