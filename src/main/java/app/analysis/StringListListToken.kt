package app.analysis

import com.google.gson.reflect.TypeToken as a_2

/**
 * Subclass fixing the generic type to List<List<String>> for a_2.
 */
class StringListListToken : a_2<List<List<String>>>()
