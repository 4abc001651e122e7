/*
 * Lists reward records in a vertical RecyclerView fed by a RewardedViewModel scoped to the
 * activity. onCreateView inflates the layout, and onViewCreated attaches an empty adapter before
 * it starts observing. Each list the view model emits then replaces the adapter's data. Because
 * the view model belongs to the activity, its records outlive this fragment's view.
 */
package app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.rewarded.RewardedViewModel
import com.free.vpn.mango.proxy.unblock.R
import ui.redeem.RewardRecordAdapter

class RewardedRecordFragment : BaseFragment() {

    private lateinit var root: View
    /**
     * Built with viewModelFactory and shared with other fragments of the same activity.
     */
    private val viewModel: RewardedViewModel by activityViewModels { viewModelFactory }
    private var adapter: RewardRecordAdapter? = null

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rv_records).apply {
            layoutManager = LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.VERTICAL,
                false
            )
            // Init with empty data
            this@RewardedRecordFragment.adapter = RewardRecordAdapter(emptyList())
            // An adapter is attached before observing starts, so the list is never shown without
            // one.
            requireView().findViewById<RecyclerView>(R.id.rv_records).adapter = this@RewardedRecordFragment.adapter
        }
        observeRecords()
    }

    private fun observeRecords() {
        // Bound to the view's lifecycle, so the observer is removed when the view is destroyed and
        // never touches a dead view.
        viewModel.records.observe(viewLifecycleOwner) { records ->
            if (adapter == null) {
                // Builds the adapter from the first records if none exists yet.
                adapter = RewardRecordAdapter(records)
                requireView().findViewById<RecyclerView>(R.id.rv_records).adapter = adapter
            } else {
                adapter?.setRecords(records)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_rewarded_record, container, false).also {
            root = it
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance() = RewardedRecordFragment()

    }
}
