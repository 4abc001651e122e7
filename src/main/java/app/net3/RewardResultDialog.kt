package app.net3

/**
 * The SDK client's network logger.
 */
typealias RewardResultDialog = okhttp3.logging.HttpLoggingInterceptor
