/*
 * Turns a servers list into a sorted list of title rows and city rows for one tier and shows it in
 * a RecyclerView, followed by one feedback footer row. buildItems picks the normal or premium
 * servers, marks US cities as recommended, builds nation title rows and sorts everything with
 * comparator. Both the init block and updateServers go through buildItems, and updateServers uses
 * DiffUtil to animate from the old rows to the new ones. Each bound city row starts a background
 * ping through TestPing, which posts the delay back to its holder on the main thread. Tapping a
 * city row either calls the click callback or, for a locked premium row, shows an unlock dialog
 * and waits on a channel for its answer.
 */
package app.location.adapter

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.ads.Ad
import app.analysis.AnalysisRepository
import app.data.AppPreferences
import app.data.MemoryDataProvider
import app.format.ObjectFormatter
import app.home.MangoRepository
import app.home2.HomeFragment
import app.image.ImageLoader
import app.location.LocationViewModel
import app.servers.ui.UnlockServerDialog
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.mangovpn.location.ui.activity.LocationActivity
import com.miderex.sdk.exposed.VpnManager
import com.miderex.sdk.exposed.model.Server
import com.miderex.sdk.exposed.model.ServersList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * tier selects the server set: 0 uses normalServers and any other value uses premiumServers. click
 * receives the chosen row. It is called on the main thread from onClick, but after the unlock
 * dialog it is called from a background coroutine.
 */
class FreeServersAdapter(
  public var servers: ServersList?,
  val activity: Activity,
  val fragmentManager: FragmentManager?,
  private val listener: Ad.RewardListener?,
  private val viewModel: LocationViewModel,
  private val lifecycleOwner: LifecycleOwner,
  private val tier: Int,
  private var click: (CityAndServersVo2?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val tag = "FreeServersAdapter"
    /**
     * Backing list for every row except the footer, so positions 0 until items.size map straight
     * onto it.
     */
    private var items: MutableList<CityAndServersVo2> = mutableListOf()
    /**
     * Nation title rows whose order the comparator reads, so buildItems must fill it before it
     * sorts.
     */
    private var recommendedItems: List<CityAndServersVo2> = emptyList()
    /**
     * Read once when the adapter is built, so the check mark and the connection check in
     * buildItems keep using this server even if the selection changes later.
     */
    private val currentServer: Server? = MemoryDataProvider.selectedServer

    // 汇总服务器数据并分类
    private fun buildItems(serversList: ServersList?): MutableList<CityAndServersVo2> {
        // Example: tier 1 with premiumServers null gives an empty list, so no server rows are
        // built.
        val serversByTier = if (tier == 0)
            serversList?.normalServers ?: emptyList()
        else
            serversList?.premiumServers ?: emptyList()

        // The report only applies while connected and only when the current server's groupId
        // matches this tier: groupId 1 for tier 0, groupId 2 for tier 1.
        if (MangoRepository.getInstance().isConnected && (
                    (currentServer?.groupId == 1 && tier == 0) ||
                            (currentServer?.groupId == 2 && tier == 1)
                    )
        ) {
            // compareAndSet clears the shared flag atomically, so the check below runs at most
            // once each time the flag is set, even across several adapters.
            if (HomeFragment.connectAttempts.compareAndSet(true, false)) {
                // The !! holds because the condition above already required a groupId of 1 or 2,
                // which a null server cannot have.
                val selectedId = currentServer!!.serverId
                // Reported only for a positive id that is missing from this tier's list. The last
                // argument is 1 for groupId 2, else 0.
                if (selectedId > 0 && serversByTier.find { it.serverId == selectedId } == null) {
                    // 当前服务器不在列表中时上报
                    AnalysisRepository.getInstance()
                        .logCity(
                            currentServer?.cityName ?: "",
                            currentServer!!.serverId, if (currentServer?.groupId == 2) 1 else 0
                        )
                }
            }
        }
        // 提取推荐国家
        val recommendedNations = serversByTier.distinctBy { it.nation }
        // One title per distinct nation, in the order each nation first appears in the tier list.
        // A null nation becomes "unknown".
        recommendedItems =
            recommendedNations?.map { CityAndServersVo2.createTitle(it.nation ?: "unknown", false, it.abbreviation) }!!
        // US rows are picked by the abbreviation "us" from the same tier, and their cityIds are
        // what mark a server row as recommended.
        val usCityServers = buildUsCityList(serversList)
        val uniqueNations = usCityServers.distinctBy { it.nation }.map { it.nation }
        NationListHolder(uniqueNations)
        // One title per distinct nation among the US rows, created with true where the titles
        // above pass false. The abbreviation comes from the first tier server of that nation and
        // may be null.
        val groupedServers = uniqueNations.map { nation ->
            // 查找 nation 对应的 abbr (或者 null 如果没找到)
            val foundItem = if (tier == 0)
                serversList?.normalServers?.find { it.nation == nation }
            else
                serversList?.premiumServers?.find { it.nation == nation }
            val abbr = foundItem?.abbreviation
            CityAndServersVo2.createTitle(nation ?: "unknown", true, abbr)
        }.toMutableList()

        // Example: US servers with cityId 10 and 11 give [10, 11], so any tier server in either
        // city is built with isRecommended true.
        val recommendedCityList = usCityServers.map { it.cityId }

        val noRecommendGroupedServers = groupedServers.distinctBy { groupedServer ->
            groupedServer.category
        }

        // A nation with no servers outside the recommended cities loses its entry in
        // recommendedItems. Example: if every US server has cityId 10 or 11, the filter is empty,
        // so the US title is removed from recommendedItems and only the grouped title stays.
        for (server in noRecommendGroupedServers) {
            // 在当前服务器层级中找到当前区别下没有被推荐的城市
            val directServers =
                serversByTier.filter { it.nation == server.category && !recommendedCityList.contains(it.cityId) }
            if (directServers.isEmpty()) {
                recommendedItems = recommendedItems.filter {
                    it.category != server.category
                }
                CategoryFillTask(server, this, serversByTier, recommendedCityList)
            }
        }

        // Every tier server becomes one row and duplicates are kept, so two servers in the same
        // city give two rows that differ by serverId.
        val serverVo2List = serversByTier.map {
            toCityVo(it, it, recommendedCityList.contains(it.cityId))
        }.toMutableList()

        // Titles join the server rows only here, so their position comes solely from the
        // comparator.
        serverVo2List.addAll(recommendedItems)
        serverVo2List.addAll(groupedServers)
        // The comparator must already be set at this point. Property initializers and init blocks
        // run in source order, and the init block that calls buildItems comes after comparator.
        serverVo2List.sortWith(comparator)
        return serverVo2List
    }

    /**
     * Sort order: rows with a null category come first, then recommended rows before the rest.
     * Within one category the title comes first, then premium rows, then city name, then serverId.
     * Different categories follow their index in recommendedItems, and after that their uppercased
     * name.
     */
    private val comparator = Comparator<CityAndServersVo2> { a, b ->
        val categoryA = a.category
        val categoryB = b.category

        // Two null categories compare equal, and a null category sorts before any non-null one.
        if (categoryA == null && categoryB == null) {
            return@Comparator 0
        } else if (categoryA == null && categoryB != null) {
            return@Comparator -1
        } else if (categoryA != null && categoryB == null) {
            return@Comparator 1
        }
        // First compare whether they are recommended servers
        if (a.isRecommended && !b.isRecommended) {
            return@Comparator -1
        }
        if (!a.isRecommended && b.isRecommended) {
            return@Comparator 1
        }

        // Same category: the title comes first, servers are compared with each other
        if (categoryA!!.compareTo(categoryB!!) == 0) {
            // Two titles with the same category fall through to the index comparison below, which
            // returns 0 for them.
            if (a.isTitle && !b.isTitle) {
                return@Comparator -1
            } else if (b.isTitle && !a.isTitle) {
                return@Comparator 1
            }
            if (!a.isTitle && !b.isTitle) {
                // Among rows of one category, premium rows come before free ones.
                if (a.isPremium && !b.isPremium) {
                    return@Comparator -1
                }
                if (!a.isPremium && b.isPremium) {
                    return@Comparator 1
                }

                val cityA = a.cityName ?: ""
                val cityB = b.cityName ?: ""
                val idA = a.serverId
                val idB = b.serverId

                // Example: "Dallas" with id 7 against "Dallas" with id 3 compares the ids, so id 3
                // comes first. "Austin" against "Dallas" puts Austin first whatever the ids.
                return@Comparator if (cityA != cityB) {
                    cityA.compareTo(cityB)
                } else {
                    idA.compareTo(idB)
                }
            }
        }

        // Categories are ordered by their position in recommendedItems, the rest by name
        val indexA = recommendedItems.indexOfFirst { it.category == categoryA }
        // indexOfFirst returns -1 when a category has no recommended title, which puts that
        // category after every category that has one.
        val indexB = recommendedItems.indexOfFirst { it.category == categoryB }
        when {
            // When neither category has a recommended title, the names are compared after
            // uppercasing in the English locale, so "germany" and "Germany" tie on any device
            // locale.
            indexA >= 0 && indexB == -1 -> -1
            indexA == -1 && indexB >= 0 -> 1
            // Example: indexes 2 and 0 give 2, so categoryB sorts first.
            indexA >= 0 && indexB >= 0 -> indexA - indexB
            else -> categoryA.uppercase(Locale.ENGLISH).compareTo(categoryB.uppercase(Locale.ENGLISH))
        }
    }

    private inner class CategoryFillTask(vo: CityAndServersVo2, adapter: FreeServersAdapter, servers: List<Server>, cityList: List<Int>)
    {
        val vo: CityAndServersVo2
        val servers: List<Server>
        val cityList: List<Int>
        init {
            this.vo = vo
            this.servers = servers
            this.cityList = cityList
        }
    }

    private fun buildUsCityList(serversList: ServersList?): List<CityAndServersVo2> {
        val serverVo2List = mutableListOf<CityAndServersVo2>()

        val usServers = if (tier == 0)
            // Each US server of the tier becomes a row through createRecommended. A null servers
            // list gives an empty result.
            serversList?.normalServers?.filter { it.abbreviation == "us" } ?: emptyList()
        else
            serversList?.premiumServers?.filter { it.abbreviation == "us" } ?: emptyList()
        usServers.forEach {
            serverVo2List.add(CityAndServersVo2.createRecommended(it))
        }

        if (tier == 0)
            UsServerListHolder(usServers)
        return serverVo2List
    }

    private class NationListHolder(list: List<String?>)
    {
        private val list: List<String?>
        init {
            this.list = list
        }
    }

    private class UsServerListHolder(list: List<Server>)
    {
        private val list: List<Server>
        init {
            this.list = list
        }
    }

    public fun updateServers(serversList: ServersList?) {
        ServersListHolder(serversList)
        // A null list leaves the current rows unchanged.
        val newServers = serversList ?: return
        val newItems = buildItems(newServers)
        // The callback holds a reference to items itself, so calculateDiff must run before items
        // is cleared below. Clearing first would make the old list empty.
        val diffCallback = ServerDiffCallback(items, newItems)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        items.clear()
        items.addAll(newItems)
        DiffResultHolder(newItems)

        // By the time this runs, items already holds the new rows that RecyclerView binds while it
        // applies the changes. The footer is not part of the diff and stays after the last row.
        diffResult.dispatchUpdatesTo(this)
    }

    private class ServersListHolder(list: ServersList?)
    {
        private val list: ServersList?
        init {
            this.list = list
        }
    }

    private class ServerDiffCallback(
        private val oldList: List<CityAndServersVo2>?,
        private val newList: List<CityAndServersVo2>?
    ) : DiffUtil.Callback() {

        override fun getOldListSize() = oldList?.size ?: 0
        override fun getNewListSize() = newList?.size ?: 0

        /**
         * Titles match by category and recommended state. Other rows need equals plus equal
         * formatted flags, city names and serverIds.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList?.get(oldItemPosition)
            val newItem = newList?.get(newItemPosition)

            if (oldItem?.isTitle == true && newItem?.isTitle == true) {
                return oldItem.category == newItem.category &&
                        oldItem.isRecommended == newItem.isRecommended
            }

            return oldItem == newItem &&
                    (oldItem?.flag?.let { ObjectFormatter.formatter.format(it) } == newItem?.flag?.let {
                        ObjectFormatter.formatter.format(
                            it
                        )
                    } &&
                            oldItem?.cityName == newItem?.cityName &&
                            oldItem?.serverId == newItem?.serverId)
        }
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList?.get(oldItemPosition)
            val newItem = newList?.get(newItemPosition)

            if (oldItem?.isTitle == true && newItem?.isTitle == true) {
                return oldItem.category == newItem.category &&
                        oldItem.isRecommended == newItem.isRecommended
            }
            // Content equality for non-title rows is the same test as identity, so a row that
            // matches is never rebound for changed content.
            return areItemsTheSame(oldItemPosition, newItemPosition)
        }
    }

    private class DiffResultHolder(list: List<CityAndServersVo2>)
    {
        private val list: List<CityAndServersVo2>
        init {
            this.list = list
        }
    }

    /**
     * Also copies rating and config into the row, because TestPing later rebuilds a Server from
     * these fields to ping it.
     */
    fun toCityVo(it: Server, server: Server, isRecommended: Boolean): CityAndServersVo2{
        val vo =
            CityAndServersVo2(server.cityId,
                null,
                server.cityName,
                server.nation,
                server.abbreviation,
                null,
                server.isPremium,
                server.serverId)
        vo.isRecommended = isRecommended
        vo.rating = server.rating
        vo.config = server.config
        return vo
    }

    init {
        items = buildItems(servers)
    }

    override fun getItemCount(): Int {
        // One extra position for the footer, so the count is 1 even when there are no rows.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The footer sits at index items.size. View type 0 is a title and 1 is a city row.
        return if (position == items.size) {
            3 // Footer type for the vote item
        } else {
            val item = items.getOrNull(position)
            if (item?.isTitle == true) 0 else 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when (viewType) {
            0 -> R.layout.item_select_city_title
            1 -> R.layout.item_select_city
            else -> R.layout.item_vote
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)

        // Each type is paired with the layout chosen above, and any type other than 0 or 1 gets
        // the footer holder.
        return when (viewType) {
            0 -> TitleViewHolder(view)
            1 -> SelectCityViewHolder(view)
            else -> FeedbackViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // The casts hold because onCreateViewHolder builds the holder class from the same view
            // type.
            0 -> (holder as TitleViewHolder).bind(position)
            1 -> (holder as SelectCityViewHolder).bindItem(position)
            else -> (holder as FeedbackViewHolder).bind(position)
        }
    }

    private inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.tv_title)
        private val recommendView: TextView = itemView.findViewById(R.id.tv_recommend)
        private var currentCity: CityAndServersVo2? = null

        fun bind(position: Int) {
            currentCity = items.getOrNull(position)
            titleView.text = currentCity?.category
            // The recommended label shows only on a title whose isRecommended is true.
            recommendView.visibility = if (currentCity != null && currentCity!!.isRecommended) View.VISIBLE else View.GONE
        }
    }

    private inner class FeedbackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private val arrowView: ImageView = itemView.findViewById(R.id.iv_arrow)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(position: Int) {
            val drawable = arrowView.drawable
            // Auto-mirroring flips the arrow drawable in right-to-left layouts.
            drawable?.isAutoMirrored = true //设置 ImageView 的内容自动镜像翻转
        }

        override fun onClick(view: View) {
            val openUrl = Intent(Intent.ACTION_VIEW, Uri.parse("https://forms.example/feedback"))
            try {
                // If no app can handle the link, ActivityNotFoundException is caught and the tap
                // does nothing.
                openUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(openUrl)
            } catch (ignore: ActivityNotFoundException) {
                // no activity can open the link
            }
        }
    }

    inner class SelectCityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private val flagView: ImageView = itemView.findViewById(R.id.iv_city_icon)
        private val nameView: TextView = itemView.findViewById(R.id.tv_city_name)
        private val checkView: ImageView = itemView.findViewById(R.id.iv_select_location_tick)
        private val delayStateView: TextView = itemView.findViewById(R.id.delay_state_tv)
        private val delayTimeView: TextView = itemView.findViewById(R.id.delay_time_tv)
        private var city: CityAndServersVo2? = null
        /**
         * Starts at 2. A recycled holder keeps its last shown value when the new row's decoration
         * is null.
         */
        private var decoration = 2

        init {
            itemView.setOnClickListener(this)
        }

        fun bindItem(position: Int) {
            city = items.getOrNull(position)
            // 默认就有个状态
            decoration = city?.decoration ?: decoration
            // Values 4 and 3 get their own tint and label. Value 2 and every other value share the
            // busy tint and text.
            delayStateView.backgroundTintList = when (decoration) {
                4 -> ColorStateList.valueOf(Color.parseColor("#6EC6A8"))
                3 -> ColorStateList.valueOf(Color.parseColor("#F0B26A"))
                2 -> ColorStateList.valueOf(Color.parseColor("#FF7D69"))
                else -> ColorStateList.valueOf(Color.parseColor("#FF7D69"))
            }
            delayStateView.text = when (decoration) {
                4 -> AppApplication.appContext!!.getString(R.string.location_idle)
                3 -> AppApplication.appContext!!.getString(R.string.location_good)
                2 -> AppApplication.appContext!!.getString(R.string.location_busy)
                else -> AppApplication.appContext!!.getString(R.string.location_busy)
            }
            // Premium rows always show the crown drawable. Other rows load the formatted flag, or
            // null when the row has no flag.
            val flagUrl: Any? = when {
                city?.isPremium == true -> R.drawable.ic_crown  // 高级图标
                else -> city?.flag?.let { ObjectFormatter.formatter.format(it) }
            }
            ImageLoader.with(flagView)
                .load(flagUrl)
                .override(flagView.width, flagView.height)
                .into(flagView)

            val str = city?.let {
                // Example: city "Dallas" with serverId 12 shows "Dallas-12", and a row without a
                // city name shows no text.
                if(it.cityName != null) it.cityName + "-" + city?.serverId else null
            }
            nameView.text = str

            // Both cityId and serverId must match, since one city can have several server rows.
            if (currentServer?.cityId == city?.cityId && currentServer?.serverId == city?.serverId)
                checkView.visibility = View.VISIBLE
            else
                checkView.visibility = View.GONE

            delayTimeView.setTextColor(Color.parseColor("#FF4D4D"))
            // Reset before the ping so that a recycled holder does not show the previous row's
            // delay until the new result arrives.
            delayTimeView.text = "— —";
            // Every bind starts a new ping, so scrolling back to a row pings it again.
            city?.let { TestPing.run(it, this) } //触发当前城市的 ping 测试
            itemView.background = androidx.core.content.ContextCompat.getDrawable(
                itemView.context,
                R.drawable.bg_location_item_middle_selector
            )
        }

        fun updateDelay(city: CityAndServersVo2?, delay: Int) {
            // A late result for a row this holder no longer shows is dropped. The check uses
            // equals on the row objects.
            if (city != this.city) return
            // TestPing caps values above 1000 at 1000, so 1000 stands for 1000 or more: 1500
            // becomes "999+ms". Zero and negative values show "NaN".
            delayTimeView.text = if (delay > 0) {
                val delayText = if (delay == 1000) "999+" else "$delay"
                "${delayText}ms"
            } else {
                "NaN"
            }
            // Example: 180 takes the first band and 320 the second. 400 and above share the last
            // color with negatives. 0 shows "NaN" but takes the under-250 color.
            val color = when {
                delay < 0 -> Color.parseColor("#FC7D69")
                delay < 250 -> Color.parseColor("#6EC6A8")
                delay < 400 -> Color.parseColor("#F0B26A")
                else -> Color.parseColor("#FC7D69")
            }
            delayTimeView.setTextColor(color)
        }

        override fun onClick(view: View) {
            // Free rows go straight to click. Rows that are premium or have a null isPremium pass
            // only if the second fragment's canSwitchServer returns true. Otherwise a premium row
            // opens the unlock dialog and a null one does nothing.
            if (city?.isPremium != false) {
                val locationActivity = activity as? LocationActivity
                if (locationActivity?.findSecondFragment()?.canSwitchServer() != true) {
                    if (city?.isPremium == true) {
                        AnalysisRepository.getInstance().logEvent(city?.cityName ?: "")
                        // Show the unlock dialog unless one is already showing
                        val lastInstance = UnlockServerDialog.getInstance()
                        // Returns early so a second dialog is not stacked on one that is already
                        // showing.
                        if (lastInstance?.dialog != null && lastInstance.dialog!!.isShowing) {
                            return
                        }

                        // Capacity 1 lets the dialog send its result without waiting for the
                        // receiver.
                        val channel = Channel<Int>(1)
                        val dialog = UnlockServerDialog.create(channel, 2)
                        dialog.show(fragmentManager!!, UnlockServerDialog.getTAG())

                        GlobalScope.launch(Dispatchers.IO) {
                            // Suspends until the dialog sends a result. A result of 1 calls click
                            // with the row, and any other value stores the row as the user's
                            // chosen premium server.
                            val result = channel.receive()
                            channel.close()

                            delay(200)
                            if (result == 1) {
                                click(city)
                            } else {
                                AppPreferences.instance.setUserSelectPremiumServer(city)
                            }

                            // Clears the dialog's channel and the shared instance so the next tap
                            // builds a new dialog.
                            UnlockServerDialog.getInstance()?.setResultChannel(null)
                            UnlockServerDialog.setInstance(null)
                        }
                    }
                    // Also reached when isPremium is null, which ends the tap without a call to
                    // click.
                    return
                }
            }
            click(city)
        }
    }

    object TestPing {
        fun run(city: CityAndServersVo2, selectCityViewHolder: SelectCityViewHolder) {
            // The weak reference keeps a pending ping from holding a discarded holder and its
            // views in memory.
            val weakHolder = WeakReference(selectCityViewHolder)
            GlobalScope.launch {
                // Rebuilt from the row's fields, including the config and rating that toCityVo
                // copied.
                val server = Server(
                    city.cityId,
                    city.cityName,
                    city.nation,
                    city.abbreviation,
                    city.isPremium,
                    city.serverId,
                    city.config,
                    city.rating, -1
                )
                val delay = VpnManager.ping(server)

                // The update runs on the main thread while this background coroutine waits for it
                // to finish. If the reference has been cleared, the update is skipped.
                runBlocking(Dispatchers.Main.immediate) {
                    weakHolder.get()?.updateDelay(city, if (delay > 1000) 1000 else delay)
                }
            }
        }
    }
}
