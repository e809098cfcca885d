package eu.velbenor.sonarmix.handy.spiegel

object Stufen {
    /**
     * Die kodierte Größe für eine Anzeige von breite × hoehe in der Stufe: Seitenverhältnis
     * bleibt, nie größer als die Stufe erlaubt und nie größer als die Anzeige, auf das Raster
     * des Kodierers abgerundet. Nimmt der Kodierer sie nicht, wird schrittweise verkleinert;
     * null, wenn keine Größe passt.
     */
    fun groesse(breite: Int, hoehe: Int, stufe: Stufe, grenzen: KodiererGrenzen): Groesse? {
        if (breite <= 0 || hoehe <= 0) return null
        var faktor = minOf(
            1.0,
            stufe.lang.toDouble() / maxOf(breite, hoehe),
            stufe.kurz.toDouble() / minOf(breite, hoehe),
        )
        while (true) {
            val b = (breite * faktor).toInt() / grenzen.breiteRaster * grenzen.breiteRaster
            val h = (hoehe * faktor).toInt() / grenzen.hoeheRaster * grenzen.hoeheRaster
            if (b <= 0 || h <= 0) return null
            if (grenzen.passt(b, h)) return Groesse(b, h)
            faktor *= 0.9
        }
    }
}
