package app.source

/**
 * The data source injected into LocationRepository (it keeps it but calls nothing on it).
 */
interface DataSource
