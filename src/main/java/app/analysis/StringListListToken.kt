package app.analysis

import com.google.gson.reflect.TypeToken

/**
 * Subclass fixing the generic type to List<List<String>> for TypeToken.
 */
class StringListListToken : TypeToken<List<List<String>>>()
