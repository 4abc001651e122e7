/*
 * Builds the same Chinese decoded-data line as DecodedDataMessage, reading the reference on
 * invocation.
 */
package com.miderex.sdk.connection

import kotlin.jvm.internal.Ref

class DecryptedDataMessage(
    private val decoded: Ref.ObjectRef<String?>,
) : Function0<String> {
    override fun invoke(): String = "解密之后的数据是: ${decoded.element}"
}
