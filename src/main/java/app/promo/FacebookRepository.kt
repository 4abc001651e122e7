package app.promo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.location.LocationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Opens the Facebook page in the Facebook app, falling back to the browser.
 */
class FacebookRepository {

    companion object {

        private var instance: FacebookRepository? = null
        private val TAG = FacebookRepository::class.java.simpleName
        /**
         * The second null check inside the lock stops two threads that both passed the first check
         * from each creating an instance.
         */
        fun getInstance(): FacebookRepository {
            if (instance == null) {
                synchronized(LocationRepository::class.java) {
                    if (instance == null) {
                        instance = FacebookRepository()
                    }
                }
            }
            return instance!!
        }
    }

    fun toHomePage(context: Context, harbourFacebookPageId: Long = 107684234144921) {
        try {
            val pageUrl = "fb://page/$harbourFacebookPageId"
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(pageUrl)
                )
            )
        } catch (e: ActivityNotFoundException) {

            try {
                val i = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/Example-Page/")
                )
                context.startActivity(i)
            } catch (e: Exception) {
                // The toast is launched on the main dispatcher, so it can show even when this
                // method is called from a background thread.
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(context, "Can not open our home page!", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
