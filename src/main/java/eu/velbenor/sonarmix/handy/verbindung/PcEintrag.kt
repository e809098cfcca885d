/*
 * Holds one paired PC: its identity, network address, port and token.
 */
package eu.velbenor.sonarmix.handy.verbindung

import kotlinx.serialization.Serializable

@Serializable
data class PcEintrag(val id: String, val name: String, val adresse: String, val port: Int, val token: String)
