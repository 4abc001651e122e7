/*
 * Holds one immutable Long, visible only within its module.
 */
package com.miderex.mangovpn.welcome.ui.activity

internal class LongHolder(val value: Long)
