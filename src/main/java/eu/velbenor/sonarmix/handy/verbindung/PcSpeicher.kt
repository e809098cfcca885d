/*
 * Stores the paired PCs as a JSON list in private shared preferences, along with the id of the
 * current PC. The merken method writes both values in a single edit.
 */
package eu.velbenor.sonarmix.handy.verbindung

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object PcSpeicher {
    private const val DATEI = "pcs"

    fun alle(ctx: Context): List<PcEintrag> = runCatching {
        // Corrupt or unreadable JSON gives an empty list instead of an exception.
        Json.decodeFromString(ListSerializer(PcEintrag.serializer()), prefs(ctx).getString("liste", "[]")!!)
    }.getOrElse { emptyList() }

    fun aktuell(ctx: Context): PcEintrag? {
        val id = prefs(ctx).getString("aktuell", null)
        // Falls back to the first stored PC when no id is saved or the id matches nothing, so the
        // result is null only when the list is empty.
        return alle(ctx).find { it.id == id } ?: alle(ctx).firstOrNull()
    }

    /** Hinzufügen oder Ersetzen (gleiche Pc-id); der PC wird zum aktuellen. */
    fun merken(ctx: Context, pc: PcEintrag) {
        // Replacing an entry moves that PC to the end of the list.
        val neu = alle(ctx).filterNot { it.id == pc.id } + pc
        prefs(ctx).edit()
            .putString("liste", Json.encodeToString(ListSerializer(PcEintrag.serializer()), neu))
            .putString("aktuell", pc.id)
            .apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(DATEI, Context.MODE_PRIVATE)
}
