package settings

// The chosen language is kept where the application applies it on start (locale.LocaleHelper).
typealias LanguageSettings = locale.LocaleHelper
