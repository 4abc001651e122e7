/*
 * Shows a short toast on the main thread and drops any request that arrives while the previous
 * coroutine runs, which is about two seconds after show() is called.
 */
package app.home

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object HomeSingleToast {
    private var job : Job? = null
    fun showToast(context : Context, text: String) {
        if (job?.isActive == true) return    // 如果协程是活动的，那么就忽略当前的请求
        job = GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
            delay(2000)
        }
    }
}
