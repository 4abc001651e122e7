package app.network

/**
 * The interceptor in Retrofit's "common" slot: the AES decrypt of encrypted API answers.
 */
typealias CommonInterceptor = AesDecryptInterceptor
