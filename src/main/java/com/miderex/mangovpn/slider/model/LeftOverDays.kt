/*
 * Wraps a day count in a read-only holder; getNoAdsLeftOverDays creates one.
 */
package com.miderex.mangovpn.slider.model

class LeftOverDays(val days: Int): Any()
