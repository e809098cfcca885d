package eu.velbenor.sonarmix.handy.verbindung

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Wählt je PC den besten verfügbaren Weg: bindet die Anfrage an
 * jeden verfügbaren Verbindungstyp (LAN, WLAN) und nimmt den ersten Weg,
 * auf dem der PC antwortet (Test-Anfrage an Info-Port). Parallel getestet,
 * bevorzugt LAN.
 */
object Weg {

    data class Kandidat(val name: String, val netz: Network)

    /**
     * Networks without capabilities or with other transports are dropped.
     */
    fun kandidaten(cm: ConnectivityManager): List<Kandidat> =
        cm.allNetworks.mapNotNull { netz ->
            val caps = cm.getNetworkCapabilities(netz) ?: return@mapNotNull null
            // Ethernet is checked first, so a network reporting both transports counts as "lan".
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Kandidat("lan", netz)
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Kandidat("wlan", netz)
                else -> null
            }
        }.sortedBy { if (it.name == "lan") 0 else 1 }

    /** Besten Weg wählen — null wenn der PC auf keinem Weg erreichbar ist. */
    suspend fun waehlen(cm: ConnectivityManager, pc: PcEintrag): Kandidat? = coroutineScope {
        val proben = kandidaten(cm).map { k ->
            async { k to (FernApi.info(pc.adresse, pc.port, k.netz, 1500L) != null) }
        }.awaitAll()
        // awaitAll keeps list order, so a responding LAN wins over a faster WLAN answer, and every
        // probe finishes before choosing. No candidates or no answer gives null.
        proben.firstOrNull { it.second }?.first
    }
}

/** Anzeigename für den Weg-Kandidaten. */
fun wegName(w: String): String = when (w) {
    "lan" -> "LAN"
    "wlan" -> "WLAN"
    else -> "—"
}
