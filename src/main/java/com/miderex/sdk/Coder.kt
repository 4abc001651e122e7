/*
 * Wraps calls into Er, passing this app's own PackageInfo, which is read with GET_SIGNATURES and
 * cached after the first non-null lookup. The async and suspend variants all run on one
 * single-thread dispatcher combined with NonCancellable. Calls therefore execute one at a time in
 * submission order, and cancelling the caller does not stop work that has already started.
 */
package com.miderex.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.annotation.Keep
import com.miderex.ss.Er
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

@Keep
object Coder {

    // 单线程的调度器,串行执行
    private val single = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    // 获取自身的包信息
    private var myPackageInfo: PackageInfo? = null
    @SuppressLint("PackageManagerGetSignatures")
    private fun getPackageInfo(context: Context?): PackageInfo? {
        // The cache stays null when context or packageManager is null, so a later call with a
        // usable context retries the lookup.
        if (myPackageInfo == null) {
            myPackageInfo = context?.run {
                packageManager?.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            }
        }
        return myPackageInfo
    }

    fun checkSignatureOrThrow(context: Context, assetManager: Any, info: String?, signatures: List<Int>) {
        // Only a result of exactly 1 passes. info and signatures are used only to build the
        // exception message.
        if (Er.repp(context, getPackageInfo(context), assetManager) != 1) {
            throw IllegalStateException("$info-$signatures check signature failed!")
        }
    }

    // 异步的解码函数
    fun decodeAsync(context: Context?, raw: String?, key: String?) =
        GlobalScope.async(single + NonCancellable) {
            Er.decode(context, getPackageInfo(context), raw, key)
        }

    // 异步编码函数,使用默认key,true表示添加头部
    fun encodeAsync(context: Context?, raw: String?) =
        GlobalScope.async(single + NonCancellable) {
            Er.encode(context, getPackageInfo(context), raw, "<aes-key>", true)
        }

    /**
     * Unlike the async variants, this suspends the caller until the result is ready, and it takes
     * the key and the header flag from the caller.
     */
    suspend fun encodeSync(context: Context?, str: String?, aesKey: String?, withHead: Boolean): String {
        return withContext(single + NonCancellable) {
            Er.encode(context, getPackageInfo(context), str, aesKey, withHead)
        }
    }

}
