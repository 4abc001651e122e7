/*
 * Makes api.ServerApi importable from the ee package under the same name.
 */
package ee

typealias ServerApi = api.ServerApi
