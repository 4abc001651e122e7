/*
 * Wraps a single Int height in a read-only property.
 */
package com.miderex.mangovpn.widget

class HeightHolder(val height: Int)
