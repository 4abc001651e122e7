/*
 * Gives MemoryDataProvider's nested SyncAESEncrypt type a top-level name in this package.
 */
package app.data

typealias SyncAESEncrypt = MemoryDataProvider.SyncAESEncrypt
