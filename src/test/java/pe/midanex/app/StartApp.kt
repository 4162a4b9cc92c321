package pe.midanex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pe.midanex.stubs.google.GoogleAccountStandIn
import pe.midanex.stubs.server.startStandInServer

/**
 * The start command (README): runs MainActivity under Robolectric, the Android host here, against the stand-in
 * server, prints the texts on screen and saves target/start-screen.png. The test run skips it (surefire excludes).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = startStandInServer().also { System.setProperty("maki.api.base.url", it.baseUrl) }

    init {
        // -Dmaki.google.account=<e-mail> puts that Google account on the stand-in device (its id token names it).
        System.getProperty("maki.google.account")?.let { GoogleAccountStandIn.account = it; GoogleAccountStandIn.idToken = "google:$it" }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.toList()
        }
        println("== On screen (server ${server.baseUrl}) ==")
        texts.forEach { println(it) }
        runCatching {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start-screen.png")
        }.onFailure { println("No screenshot: ${it.message}") }
        server.stop()
    }
}
