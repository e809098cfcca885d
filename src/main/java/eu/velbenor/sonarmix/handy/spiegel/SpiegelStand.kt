/*
 * Keeps one process-wide mirror state in a StateFlow that observers can collect.
 */
package eu.velbenor.sonarmix.handy.spiegel

import kotlinx.coroutines.flow.MutableStateFlow

// Gemeinsamer Spiegel-Stand.
object SpiegelStand {
    val zustand = MutableStateFlow(SpiegelZustand())

    /**
     * Under contention f can run several times, so it must not have side effects.
     */
    fun setze(f: (SpiegelZustand) -> SpiegelZustand) {
        while (true) {
            val alt = zustand.value
            val neu = f(alt)
            if (zustand.compareAndSet(alt, neu)) break
        }
    }
}
