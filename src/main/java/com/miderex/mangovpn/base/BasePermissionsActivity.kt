/*
 * Routes permission results to callbacks stored by request code: a grant of the first permission
 * runs the callback, a denial stores null and shows a toast, and unknown codes go to the default
 * handling.
 */
package com.miderex.mangovpn.base

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.util.SparseArray
import android.widget.Toast
import com.free.vpn.mango.proxy.unblock.R

@SuppressLint("Registered")
open class BasePermissionsActivity : BaseActivity() {

    /**
     * A key stays present after a denial stores null, so later results for that code are still
     * handled here.
     */
    val permissionCallbacks = SparseArray<(() -> Unit)?>()

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (permissionCallbacks.contains(requestCode)) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val function = permissionCallbacks.get(requestCode)
                function?.invoke()
            } else {
                permissionCallbacks.put(requestCode, null)
                Toast.makeText(this, getString(R.string.permission_deny), Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
