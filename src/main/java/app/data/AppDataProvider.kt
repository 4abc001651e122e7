/*
 * An alias so callers can name MemoryDataProvider as AppDataProvider.
 */
package app.data

typealias AppDataProvider = MemoryDataProvider
