/*
 * Opens the system chooser so the user can pick an image, and the result comes back to the given
 * activity under the caller's request code. One lazily created shared instance is handed out by
 * getInstance.
 */
package app.data

import android.app.Activity
import android.content.Intent
import com.free.vpn.mango.proxy.unblock.R

class AndroidResourceRepository {
    fun openImagePicker(activity: Activity?, requestCode: Int) {
        val getImageIntent = Intent()
        getImageIntent.type = "image/*"
        getImageIntent.action = Intent.ACTION_GET_CONTENT

        // A null activity turns the whole launch into a no-op, and the chooser title is read from
        // that activity's resources.
        activity?.startActivityForResult(
            Intent.createChooser(
                getImageIntent,
                activity.getString(R.string.feedback_select_picture)
            ), requestCode
        )
    }

    companion object {
        private var instance: AndroidResourceRepository? = null

        fun getInstance(): AndroidResourceRepository {
            if (instance == null) {
                synchronized(AndroidResourceRepository::class.java) {
                    if (instance == null) {
                        instance = AndroidResourceRepository()
                    }
                }
            }
            return instance!!
        }
    }
}
