/*
 * Supplies the RequestService taken from Injection as a no-argument function.
 */
package app.analysis

import api.RequestService
import app.data.Injection

object ServiceProvider : () -> RequestService {
	override fun invoke(): RequestService {
		return Injection.get(RequestService::class.java)
	}
}
