/*
 * Lets code in api2 name api.ServerApi without importing it.
 */
package api2

typealias ServerApi = api.ServerApi
