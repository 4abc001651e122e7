/*
 * Shows a plain list dialog built from servers serialized into the arguments, and forwards the
 * tapped index to a callback field. The small callback interface and the ad listener alias are the
 * types that callers hook into.
 */
package app.home2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.ads.Ad
import com.miderex.sdk.exposed.model.Server

/** Reports the position the user picked in a list dialog. */
interface DialogCallback {
    fun onClicked(which: Int)
}

/** What HomeFragment hears from the rewarded ad that unlocks the premium servers. */
typealias ServerListCallback = Ad.RewardListener

/**
 * Lists the servers passed under "serverList" (city, country) and reports the tapped position,
 * which is the index into that same list.
 */
class ServerListDialogFragment : DialogFragment() {

    var dialogClickListener: DialogCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // An argument that is missing or of another type yields an empty list and so an empty
        // dialog.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val servers = arguments?.getSerializable("serverList") as? ArrayList<Server> ?: arrayListOf()
        // Example: city "Tokyo", nation null and abbreviation "JP" give "Tokyo, JP". If all three
        // are null, the label is empty.
        val names = servers.map { listOfNotNull(it.cityName, it.nation ?: it.abbreviation).joinToString(", ") }
        return AlertDialog.Builder(requireContext())
            .setItems(names.toTypedArray()) { _, which -> dialogClickListener?.onClicked(which) }
            .create()
    }

    companion object {
        val tag: String = ServerListDialogFragment::class.java.simpleName
    }
}
