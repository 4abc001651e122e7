/*
 * Lets Glide turn an app-list entry into a drawable. buildLoadData pairs a cache key made from the
 * entry with a fetcher. The fetcher resolves the icon synchronously inside loadData and reports
 * either the drawable or the exception. Factory hands Glide a new loader every time it builds one.
 */
package app.glide.load

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.home.model.AppInfo

/**
 * Glide loader for an [AppInfo] (registered in MyGlideModule): the installed app's icon from the
 * package manager, or the entry's own icon resource when it names no package; the built-in share
 * items (Email, Copy Link, More), which have neither, get a picture of their own.
 */
class AppIconLoader : ModelLoader<AppInfo, Drawable> {

    /**
     * ObjectKey relies on the entry's equals and hashCode, so entries that compare equal share a
     * cached icon.
     */
    override fun buildLoadData(model: AppInfo, width: Int, height: Int, options: Options) =
        ModelLoader.LoadData(ObjectKey(model), IconFetcher(model))

    /**
     * Every entry is accepted, so this loader never defers to another one.
     */
    override fun handles(model: AppInfo) = true

    private class IconFetcher(private val app: AppInfo) : DataFetcher<Drawable> {
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Drawable>) {
            try {
                // A missing context throws here and is reported as a failed load, like any other
                // exception in the block.
                val context = AppApplication.getAppContext()!!
                val packageName = app.packageName
                // A package that is not installed makes the package manager throw, so the load
                // fails rather than falling back to a built-in picture.
                val icon = if (packageName != null) context.packageManager.getApplicationIcon(packageName)
                else ContextCompat.getDrawable(context, app.icon ?: builtInIcon(app.id))
                callback.onDataReady(icon)
            } catch (e: Exception) {
                callback.onLoadFailed(e)
            }
        }

        /**
         * A null id or any unlisted id gets the "more" picture.
         */
        private fun builtInIcon(id: Int?) = when (id) {
            AppInfo.ID_EMAIL -> R.drawable.ic_share_email
            AppInfo.ID_COPY_LINK -> R.drawable.ic_share_copy_link
            else -> R.drawable.ic_share_more
        }

        /**
         * There is nothing to release or interrupt, because loadData finishes before it returns.
         */
        override fun cleanup() {}
        override fun cancel() {}
        override fun getDataClass() = Drawable::class.java
        override fun getDataSource() = DataSource.LOCAL
    }

    class Factory : ModelLoaderFactory<AppInfo, Drawable> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<AppInfo, Drawable> = AppIconLoader()
        override fun teardown() {}
    }
}
