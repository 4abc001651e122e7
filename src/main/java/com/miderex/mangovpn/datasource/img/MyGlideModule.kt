/*
 * Configures Glide for the app. It loads HTTP images through an OkHttp client and loads AppInfo
 * objects as Drawables. It sets RGB_565 decoding, a memory cache, a bitmap pool and an internal
 * disk cache, and it takes network connectivity events from NetworkRepository. Manifest module
 * parsing is turned off.
 */
package com.miderex.mangovpn.datasource.img

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.manager.ConnectivityMonitor
import com.bumptech.glide.manager.ConnectivityMonitorFactory
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import app.glide.load.AppIconLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.request.RequestOptions
import app.net.NetworkRepository
import app.network.Retrofit as HttpClientProvider
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.miderex.mangovpn.home.model.AppInfo
import java.io.InputStream

class MyGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // replace, not append, so GlideUrl-to-InputStream requests go through the client from
        // createHttpClient instead of Glide's default network loader.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(HttpClientProvider.createHttpClient()))
        // Appended after the existing loaders, so a Glide request given an AppInfo model is
        // resolved by AppIconLoader.
        registry.append(
            AppInfo::class.java,
            Drawable::class.java,
            AppIconLoader.Factory()
        )
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)
        // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha channel.
        builder.setDefaultRequestOptions(
            RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
        )

        // 1024 * 1024 * 30 = 31,457,280 bytes. The same size is given to both the resource cache
        // and the bitmap pool.
        val memoryCacheSize = 1024 * 1024 * 30L
        builder.setMemoryCache(LruResourceCache(memoryCacheSize))
        builder.setBitmapPool(LruBitmapPool(memoryCacheSize))
        // 1024 * 1024 * 100 = 104,857,600 bytes, computed as Int and widened with toLong below.
        val diskCacheSize = 1024 * 1024 * 100
        builder.setDiskCache(InternalCacheDiskCacheFactory(context, diskCacheSize.toLong()))
        builder.setConnectivityMonitorFactory(DiskCacheFactory())
    }

    /**
     * Returning false stops Glide from reading modules declared in the manifest.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }


    /**
     * 替换监控网络连接方式
     */
    class DiskCacheFactory : ConnectivityMonitorFactory {
        /**
         * Each call adds the Glide listener to the object from getInstance and returns that same
         * object as the monitor.
         */
        override fun build(
            context: Context,
            listener: ConnectivityMonitor.ConnectivityListener
        ): ConnectivityMonitor {
            return NetworkRepository.getInstance().apply {
                addConnectivityListener(listener)
            }
        }

    }


}
