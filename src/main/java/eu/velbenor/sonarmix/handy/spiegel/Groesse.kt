/*
 * Holds a width and height as an immutable value with structural equality.
 */
package eu.velbenor.sonarmix.handy.spiegel

data class Groesse(val breite: Int, val hoehe: Int)
