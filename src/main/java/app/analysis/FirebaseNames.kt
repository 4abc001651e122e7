/*
 * Gives FirebaseRepository the instance, getInstance and getAnalytics names. Each instance read
 * calls getOrCreateInstance.
 */
package app.analysis

import app.firebase.FirebaseRepository

// The accessor names the Firebase event helpers here use
@get:JvmName("instanceValue")
internal val FirebaseRepository.Companion.instance: FirebaseRepository get() = getOrCreateInstance()
internal fun FirebaseRepository.Companion.getInstance() = getOrCreateInstance()
internal fun FirebaseRepository.getAnalytics() = analytics
