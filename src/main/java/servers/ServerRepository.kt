/*
 * Type alias giving api.ServerApi a name in the servers package.
 */
package servers

typealias ServerRepository = api.ServerApi
