/*
 * Holds three shared marker values, each created once from a string.
 */
package app.ixridex

import bd.c0_2

object FlowSymbols {
    val nullToken = c0_2("NULL")

    val DONE = c0_2("DONE")

    val UNINITIALIZED = c0_2("UNINITIALIZED")
}
