/*
 * Makes app.data.MemoryDataProvider importable from the data package under the same name.
 */
package data

typealias MemoryDataProvider = app.data.MemoryDataProvider
