package app.net3

/**
 * The SDK client's public-parameter ("pub") interceptor.
 */
typealias AuthInterceptor = app.network.ParamsInterceptor
