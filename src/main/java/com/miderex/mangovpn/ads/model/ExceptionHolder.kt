/*
 * Wraps one caught exception in an object and holds nothing else.
 */
package com.miderex.mangovpn.ads.model

class ExceptionHolder(val exception: Exception)
