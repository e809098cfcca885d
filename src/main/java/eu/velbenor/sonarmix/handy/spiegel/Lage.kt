package eu.velbenor.sonarmix.handy.spiegel

// Lage des Spiegels.
enum class Lage { AUS, VERBINDET, LAEUFT, UNTERBROCHEN, VERLOREN }
