package eu.velbenor.sonarmix.handy.spiegel

/** Der Spiegel, wie alle Beteiligten ihn sehen. */
data class SpiegelZustand(
    val lage: Lage = Lage.AUS,
    val weg: String = "",
    val stufe: String = "",
    val breite: Int = 0,
    val hoehe: Int = 0,
    val fps: Int = 0,
    val latenzMs: Int? = null,
    val mitTon: Boolean = true,
    val pcFensterOffen: Boolean = true,
    val fehler: String = "",
)
