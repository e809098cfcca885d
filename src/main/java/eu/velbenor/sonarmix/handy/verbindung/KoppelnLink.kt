/*
 * Turns a pairing deep link into address, port, six-digit code and name, returning null for any
 * other scheme, host or invalid input. It also splits a manually typed "host:port" into its two
 * parts.
 */
package eu.velbenor.sonarmix.handy.verbindung

import java.net.URI
import java.net.URLDecoder

/**
 * Der `sonarmix://koppeln?...`-Deeplink mit den Parametern a (Adresse),
 * c (sechsstelliger Code), p (Port, Standard 47800) und n (Name).
 */
data class KoppelnLink(
    val adresse: String,
    val port: Int,
    val code: String,
    val name: String,
) {
    companion object {
        fun lesen(text: String): KoppelnLink? {
            // A malformed URI makes the constructor throw, and runCatching turns that into null.
            val uri = runCatching { URI(text) }.getOrNull() ?: return null
            if (uri.scheme != "sonarmix" || uri.host != "koppeln") return null
            // Pieces without "=" are dropped, and a repeated key keeps its last value. Values are
            // URL-decoded, so "+" becomes a space.
            val parameter = (uri.rawQuery ?: "").split("&").mapNotNull {
                val teile = it.split("=", limit = 2)
                if (teile.size == 2) teile[0] to URLDecoder.decode(teile[1], "UTF-8") else null
            }.toMap()
            val adresse = parameter["a"]?.split(",")?.firstOrNull()?.trim().orEmpty()
            val code = parameter["c"].orEmpty()
            // A code such as "12345" or "12a456" rejects the whole link.
            if (adresse.isEmpty() || !code.matches(Regex("\\d{6}"))) return null
            // A missing or non-numeric p falls back to port 47800.
            return KoppelnLink(
                adresse = adresse,
                port = parameter["p"]?.toIntOrNull() ?: 47800,
                code = code,
                name = parameter["n"].orEmpty(),
            )
        }

        /** "host:port" bzw. nur "host" (→ Standard-Port) aus der manuellen Eingabe. */
        fun adresseUndPort(eingabe: String): Pair<String, Int> {
            val teile = eingabe.trim().split(":")
            // "pc:48000" gives ("pc", 48000), while "pc" and "pc:x" both give port 47800.
            return teile[0] to (teile.getOrNull(1)?.toIntOrNull() ?: 47800)
        }
    }
}
