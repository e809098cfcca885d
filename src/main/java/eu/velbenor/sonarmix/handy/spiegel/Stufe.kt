package eu.velbenor.sonarmix.handy.spiegel

// Qualitätsstufen des Spiegels: Bildrate, Video-Bitrate und die größte erlaubte Bildgröße
// (lange × kurze Seite). „auto" ist keine Stufe, sondern heißt: keine feste Wahl.
enum class Stufe(val wort: String, val fps: Int, val videoBit: Int, val lang: Int, val kurz: Int) {
    HOCH("hoch", 60, 8_000_000, 1920, 1080),
    MITTEL("mittel", 30, 4_000_000, 1280, 720),
    NIEDRIG("niedrig", 30, 1_500_000, 854, 480);

    companion object {
        // null für „auto" und unbekannte Wörter.
        fun ausWort(wort: String?): Stufe? = entries.firstOrNull { it.wort == wort }
    }
}
