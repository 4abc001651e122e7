/*
 * Shows a vertical list of languages. After inflation, onViewCreated builds a RecyclerView with a
 * LanguageAdapter fed from two string-array resources, then calls setupListeners.
 */
package app.rating

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.ui.adapter.LanguageAdapter
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.slider.ui.activity.LanguageActivity
import res.ViewIds

class LanguageFragment : BaseFragment() {

    private lateinit var rootView: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupLanguageList()
        setupListeners()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_language, container, false)
        rootView = root
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupListeners() {

    }

    companion object Factory {
        /**
         * The factory property returns the companion object itself.
         */
        val factory: Factory get() = this

        fun create(): LanguageFragment {
            return LanguageFragment()
        }
    }

    private fun setupLanguageList() {
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.rv_language)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // Names and codes come from two separate arrays passed side by side to the adapter;
        // without a context, both fall back to empty lists.
        var languages = context?.resources?.getStringArray(R.array.languages)?.toList() ?: listOf()
        var languagesCode = context?.resources?.getStringArray(R.array.languages_code)?.toList() ?: listOf()
        // The host is passed only if it is a LanguageActivity; under any other activity the
        // adapter receives null.
        recyclerView.adapter = LanguageAdapter(languages, languagesCode, recyclerView, activity as? LanguageActivity)
    }

}
