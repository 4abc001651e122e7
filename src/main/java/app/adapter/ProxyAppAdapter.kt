/*
 * Binds each app of the proxy filter grid to a row that shows the app's name and icon. A row is
 * selected while its app uses the proxy. Flags change in two ways: a tap flips one app, and the
 * view model's allSelected value rewrites all of them. Both paths change the AppInfo objects in
 * apps in place and then redraw the rows.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.ProxyFilterViewModel
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.home.model.AppInfo
import proxy.filter.ProxyFilterFragment

/**
 * The apps of the proxy filter grid. A tap flips the app between using the proxy and bypassing it
 * (notUsingProxy, on the fragment's copies) and tells the fragment whether all apps use the proxy.
 */
class ProxyAppAdapter(
    private val apps: List<AppInfo>,
    private val fragment: ProxyFilterFragment,
    private val viewModel: ProxyFilterViewModel,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<ProxyAppAdapter.AppViewHolder>() {

    class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_app_icon)
        val name: TextView = itemView.findViewById(R.id.tv_app_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder =
        AppViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_proxy_app, parent, false))

    /**
     * The observer is tied to the fragment's view lifecycle, so it stops with the view. If
     * allSelected already holds a value, LiveData delivers it again when observation starts, and
     * that rewrites every flag.
     */
    init {
        // The select-all button: its state before the tap (true puts every app back on the proxy).
        viewModel.allSelected.observe(fragment.viewLifecycleOwner) { selected ->
            apps.forEach { it.notUsingProxy = !selected }
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = apps.size

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = apps[position]
        holder.name.text = app.name
        val pm = holder.itemView.context.packageManager
        // The icon stays empty when the package name is null or when the lookup throws because the
        // package is not found.
        holder.icon.setImageDrawable(
            app.packageName?.let { runCatching { pm.getApplicationIcon(it) }.getOrNull() }
        )
        // Selected means the app goes through the proxy.
        holder.itemView.isSelected = app.notUsingProxy != true
        holder.itemView.setOnClickListener {
            // A null flag counts as using the proxy, so the first tap on it sets true.
            app.notUsingProxy = app.notUsingProxy != true
            notifyItemChanged(holder.bindingAdapterPosition)
            // The report is true only when every flag is exactly false, so one null flag makes it
            // false.
            fragment.proxyAllChangedListener.invoke(apps.all { it.notUsingProxy == false })
        }
    }
}
