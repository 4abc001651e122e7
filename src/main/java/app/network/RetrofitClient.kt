/*
 * RetrofitClient is another name for this package's Retrofit type, not a wrapper around it.
 */
package app.network

typealias RetrofitClient = Retrofit
