// Part of the start harness (not the app): drives the Compose scene that the setContent stand-in
// made for an activity under Robolectric. It runs the main looper's due work between frames, and
// saves the screen as PNG, lists the texts it shows, taps a point, a text or the switch beside a
// text, scrolls a text into view, and types into the focused field.
package cn.fenroren.okichat.start

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

class ComposeScreen(private val activity: ComponentActivity) {
    private val scene get() = requireNotNull(activity.composeScene) { "the activity has not called setContent" }
    private var frameNanos = 0L

    init {
        // Choreographer frames then follow the clock that advance() moves, as on a device. Left
        // running, Robolectric moves the clock on at once for every frame callback posted, so a
        // callback that posts the next one (a frame-rate watchdog) keeps the looper from going idle.
        ShadowChoreographer.setPaused(true)
    }

    /** Lets [millis] of main-looper time pass, drawing a frame every 16 ms. */
    fun advance(millis: Long = 48) {
        var left = millis
        do {
            val step = minOf(left, 16)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            frameNanos += step * 1_000_000L
            scene.render(frameNanos).close()
            left -= step
        } while (left > 0)
        ShadowLooper.idleMainLooper()
    }

    /** Advances until [condition] holds, giving up after [timeoutMillis] of looper time. */
    fun waitUntil(timeoutMillis: Long = 5_000, condition: () -> Boolean): Boolean {
        var waited = 0L
        while (!condition()) {
            if (waited >= timeoutMillis) return false
            Thread.sleep(5)
            advance(16)
            waited += 16
        }
        return true
    }

    fun savePng(file: File): File {
        advance(16)
        val image = scene.render(frameNanos)
        file.parentFile?.mkdirs()
        file.writeBytes(requireNotNull(image.encodeToData(EncodedImageFormat.PNG)).bytes)
        image.close()
        return file
    }

    /** Every text the screen shows now, in tree order. */
    fun texts(): List<String> = nodes().flatMap { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text)
    }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    fun tap(x: Float, y: Float) {
        val at = Offset(x, y)
        scene.sendPointerEvent(PointerEventType.Press, at)
        advance(16)
        scene.sendPointerEvent(PointerEventType.Release, at)
        advance()
    }

    /** Taps the first node whose text or description contains [text]; false when none does. */
    fun tapText(text: String): Boolean {
        val node = nodes().lastOrNull { node ->
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).any { it.contains(text) }
        } ?: return false
        val center = node.boundsInRoot.center
        tap(center.x, center.y)
        return true
    }

    /**
     * Scrolls the nearest scrollable parent of the first node whose text contains [text] until
     * that node sits in the parent's middle; false when no such node or parent exists.
     */
    fun scrollToText(text: String): Boolean {
        val node = nodes().lastOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(text) }
        } ?: return false
        val scrollable = generateSequence(node.parent) { it.parent }
            .firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: return false
        // boundsInRoot is clipped to nothing for a node out of view, so its unclipped position is used.
        val center = node.positionInRoot + Offset(node.size.width / 2f, node.size.height / 2f)
        val offset = center - scrollable.boundsInRoot.center
        scrollable.config[SemanticsActions.ScrollBy].action?.invoke(offset.x, offset.y)
        // The scroll is animated.
        advance(600)
        return true
    }

    /** Holds a finger on the first node whose text contains [text] for [millis]; false when none does. */
    fun longPressText(text: String, millis: Long = 800): Boolean {
        val node = nodes().lastOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(text) }
        } ?: return false
        val at = node.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, at)
        advance(millis)
        scene.sendPointerEvent(PointerEventType.Release, at)
        advance()
        return true
    }

    /** Taps the first switch or checkbox after the node whose text contains [text]; false when none follows. */
    fun tapToggleAfter(text: String): Boolean {
        val all = nodes()
        val at = all.indexOfLast { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(text) }
        }
        if (at < 0) return false
        val toggle = all.drop(at + 1).firstOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) != null } ?: return false
        val center = toggle.boundsInRoot.center
        tap(center.x, center.y)
        return true
    }

    /** Focuses the [index]th text field and types [text] into it; false when there is none. */
    fun typeInto(index: Int, text: String): Boolean {
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.getOrNull(index) ?: return false
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        advance()
        return true
    }

    /** Every semantics node of the scene, unmerged, parents before their children. */
    fun nodes(): List<SemanticsNode> {
        check(Looper.myLooper() == Looper.getMainLooper())
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return out
    }
}
