/*
 * Lazily formats a Chinese debug line showing the reference's decoded data when invoked.
 */
package com.miderex.sdk.connection

import kotlin.jvm.internal.Ref

class DecodedDataMessage(
    private val decoded: Ref.ObjectRef<String?>,
) : Function0<String> {
    override fun invoke(): String = "解密之后的数据是: ${decoded.element}"
}
