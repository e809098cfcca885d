// The start: launches MainActivity in Robolectric (SDK 35) and takes the steps given in
// -Dschritte, separated by ";", playing the user and, through Geraet, the phone:
//   link sonarmix://…            a link, as Android delivers a VIEW intent
//   tippe <Text>                 a tap on a visible text (on a disabled control it does nothing)
//   schreibe <Feld>=<Text>       text typed into a labelled field (Adresse, Code)
//   warte <s>                    the app runs on for s seconds
//   drehe                        the phone turns
//   rechte ja|nein               the answer to the next permission request
//   teilen ja|nein               the answer to the screen-share prompt
//   steuerdienst an              the user switches the accessibility service on
//   freigabe app|ganz|verborgen  Android reports the shared content (one app, the whole display, hidden)
//   melde <Aktion>               a tap on an action of the notification
// After each step it prints the screen's texts and the notification; at the end a PNG of the screen.
package eu.velbenor.sonarmix.handy.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import eu.velbenor.sonarmix.handy.MainActivity
import eu.velbenor.sonarmix.handy.steuern.SteuerAusfuehrer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AvcGeraet::class, TonGeraet::class, VideoGeraet::class], qualifiers = "w360dp-h800dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun lauf() {
        ShadowLog.stream = System.out
        System.getProperty("sonarmix.update")?.let { println("Versionsdatei: $it") }
        Geraet.einrichten()
        val schritte = System.getProperty("schritte").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
        val erster = schritte.firstOrNull()?.takeIf { it.startsWith("link ") }
        val start = Intent(Geraet.app, MainActivity::class.java)
        erster?.let { start.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it.removePrefix("link "))) }
        Geraet.starten(start)
        Geraet.laufen(500)
        zeigen("Start" + (erster?.let { " mit $it" } ?: ""))
        for (s in schritte.drop(if (erster != null) 1 else 0)) {
            schritt(s)
            Geraet.laufen(500)
            zeigen(s)
        }
        bild(File("target/start.png"))
    }
}

fun schritt(s: String) {
    val (was, rest) = s.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    when (was) {
        "link" -> {
            val a = Geraet.aktivitaeten.first { it.get() is MainActivity }
            a.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
        }
        "tippe" -> Bildschirm.tippen(rest)
        "schreibe" -> rest.split("=", limit = 2).let { Bildschirm.schreiben(it[0], it[1]) }
        "warte" -> Geraet.laufen((rest.toDouble() * 1000).toLong())
        "drehe" -> Geraet.drehen()
        "rechte" -> Geraet.rechteJa = rest == "ja"
        "teilen" -> Geraet.teilenJa = rest == "ja"
        "steuerdienst" -> Geraet.steuerdienstAn()
        "freigabe" -> {
            val (b, h) = SteuerAusfuehrer.anzeige(Geraet.app)
            Geraet.projektion.rueckrufe.forEach {
                when (rest) {
                    "app" -> it.onCapturedContentResize(b / 2, h / 3)
                    "ganz" -> { it.onCapturedContentResize(b, h); it.onCapturedContentVisibilityChanged(true) }
                    else -> it.onCapturedContentVisibilityChanged(false)
                }
            }
        }
        "melde" -> Geraet.benachrichtigungTippen(rest)
        else -> error("Unbekannter Schritt: $s")
    }
}

fun zeigen(schritt: String) {
    println("== $schritt")
    println("   Schirm: " + Bildschirm.texte().joinToString(" | "))
    println("   Benachrichtigung: " + Geraet.benachrichtigungText())
    println("   Anzeige: " + SteuerAusfuehrer.anzeige(Geraet.app).let { "${it.first}×${it.second}" })
}

fun bild(datei: File) {
    val v = Geraet.oben.window.decorView
    val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    v.draw(Canvas(b))
    datei.parentFile?.mkdirs()
    datei.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Bild: $datei")
}

/** The top activity's Compose screen, read and used through its semantics, as a user sees it. */
object Bildschirm {
    private fun wurzel(v: View = Geraet.oben.window.decorView): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { wurzel(g.getChildAt(it)) } }

    private fun knoten(): List<SemanticsNode> {
        val alle = ArrayList<SemanticsNode>()
        fun sammeln(n: SemanticsNode) { alle += n; n.children.forEach(::sammeln) }
        wurzel()?.semanticsOwner?.unmergedRootSemanticsNode?.let(::sammeln)
        return alle
    }

    private fun text(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ")

    fun texte(): List<String> = knoten().map(::text).filter { it.isNotBlank() }

    internal fun finden(wort: String): SemanticsNode = knoten().let { alle ->
        alle.firstOrNull { text(it) == wort } ?: alle.firstOrNull { text(it).contains(wort) }
            ?: error("Nicht auf dem Schirm: $wort")
    }

    // The nearest node, from the one showing wort upwards, that offers the action.
    private fun <T> anbieter(wort: String, art: SemanticsPropertyKey<T>): SemanticsNode {
        var n: SemanticsNode? = finden(wort)
        while (n != null && art !in n.config) n = n.parent
        return n!!
    }

    private fun <T> aktion(wort: String, art: SemanticsPropertyKey<T>): T = anbieter(wort, art).config[art]

    // A disabled control, as on a phone, does nothing when tapped; the screen first shows what was typed.
    fun tippen(wort: String) {
        Geraet.laufen()
        val n = anbieter(wort, SemanticsActions.OnClick)
        if (SemanticsProperties.Disabled in n.config) println("nicht aktiv: $wort")
        else n.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun schreiben(feld: String, text: String) {
        aktion(feld, SemanticsActions.SetText).action!!.invoke(AnnotatedString(text))
    }
}
