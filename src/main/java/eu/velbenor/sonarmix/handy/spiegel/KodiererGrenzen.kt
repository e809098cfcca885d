package eu.velbenor.sonarmix.handy.spiegel

/** Was das Handy kodieren kann. */
interface KodiererGrenzen {
    fun passt(b: Int, h: Int): Boolean
    val breiteRaster: Int
    val hoeheRaster: Int
}
