package com.midalio.iptv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.midalio.iptv.data.AppState
import com.midalio.iptv.data.Storage
import java.io.File
import java.nio.file.Paths
import java.time.Duration
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** The app started from MainActivity against the stand-in server, with an optional saved state. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val compose = createAndroidComposeRule<MainActivity>()

    /** The state saved before the app starts (null: a fresh install). */
    open fun savedState(): AppState? = null

    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // One Application per process on Android; Robolectric makes one per test, while
            // lifecycle keeps the first in its static view-model factory.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            server = StandInServer(Paths.get("stubs/data"))
            server.start(0)
            savedState()?.let { Storage(context()).save(it) }
        }

        override fun after() = server.stop()
    }).around(compose)

    /** A fresh server per test, so no cache of an earlier test answers in its place. */
    lateinit var server: StandInServer

    fun context(): Context = ApplicationProvider.getApplicationContext()

    fun text(t: String): SemanticsNodeInteraction = compose.onNodeWithText(t)

    fun waitFor(t: String, substring: Boolean = false, timeout: Long = 15_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(t, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [done] while the main looper runs what was posted to it (images, the 400 ms save). */
    fun until(done: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    fun stored(check: (AppState) -> Boolean) = until { check(Storage(context()).load()) }

    /** The top of the text's node on the screen, to compare the order of rows. */
    fun top(t: String) = text(t).fetchSemanticsNode().boundsInRoot.top

    /** The first view of [type] on the screen, or null. */
    fun <T : View> view(type: Class<T>): T? = compose.runOnIdle {
        fun find(v: View): View? = if (type.isInstance(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(compose.activity.window.decorView)?.let(type::cast)
    }

    fun click(t: String) {
        runCatching { text(t).performScrollTo() } // only inside scrolling columns
        text(t).performClick()
    }

    /** The star ("Ulubiony") or eye ("Ukryj") of a channel's row. */
    fun rowIcon(channel: String, desc: String) =
        compose.onNode(hasContentDescription(desc) and hasParent(hasText(channel)))

    /** Answers the document picker that the app started with [file]. */
    fun pick(file: File) {
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    fun type(label: String, value: String) { text(label).performScrollTo().performTextReplacement(value) }

    /** Settings -> + -> name and M3U URL -> Zapisz, as a user adds a list. */
    fun addM3u(name: String, url: String) {
        compose.onNodeWithContentDescription("Ustawienia").performClick()
        compose.onNodeWithContentDescription("Add playlist").performClick()
        type("Nazwa listy", name)
        type("Adres listy M3U/M3U8", url)
        click("Zapisz")
    }
}
