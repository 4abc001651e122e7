/*
 * Screen that hosts ProxyFilterFragment in fl_content. The back icon closes the screen, and the
 * tips icon opens ProxyFilterTipsFragment as a dialog. The view model is bound to this activity's
 * ViewModelStore and built by viewModelFactory.
 */
package com.miderex.mangovpn.filter.activity

import android.os.Bundle
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelStore
import app.filter.ProxyFilterViewModel
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity
import proxy.filter.ProxyFilterFragment
import proxy.filter.ProxyFilterTipsFragment

class ProxyFilterActivity : BaseActivity() {

    /**
     * ViewModelLazy builds the view model on first access. It asks the supplier for the activity's
     * store and the lambda for the factory.
     */
    private val viewModel: ProxyFilterViewModel by ViewModelLazy(ProxyFilterViewModel::class, ViewModelStoreSupplier(this)) { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        transparentStatusBar(true)
        setContentView(R.layout.activity_proxy_filter)

        // Auto-mirroring flips the icon in right-to-left layouts. The safe call skips views that
        // have no drawable.
        findViewById<ImageView>(R.id.iv_nav).drawable?.isAutoMirrored = true
        findViewById<ImageView>(R.id.iv_tips).drawable?.isAutoMirrored = true

        findViewById<ImageView>(R.id.iv_nav).setOnClickListener { v -> finish() }

        ProxyFilterFragment.newInstance().let {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fl_content, it, it.simpleName2)
                    .commit()
        }

        findViewById<ImageView>(R.id.iv_tips).setOnClickListener { view ->
            ProxyFilterTipsFragment.newInstance().show(supportFragmentManager, "ProxyFilterTipsFragment")
        }

    }

    /**
     * Supplies the activity's store only when ViewModelLazy invokes it.
     */
    class ViewModelStoreSupplier(val activity: ComponentActivity) : Function0<ViewModelStore> {
        override fun invoke(): ViewModelStore {
            return activity.viewModelStore
        }
    }
}
