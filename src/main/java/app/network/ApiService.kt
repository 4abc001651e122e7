/*
 * ApiService is another name for ResponseApi within the app.network package.
 */
package app.network

typealias ApiService = ResponseApi
