package helper

import android.content.Context

/**
 * Holds the context the data directories were looked up for.
 */
class ContextHelper(val context: Context)
