package app.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.data.AppViewModelFactory
import app.data.Injection
import java.util.HashMap

open class BaseFragment : Fragment() {
    private var viewCache: HashMap<*, *>? = null
    @get:JvmName("viewModelFactoryValue")
    lateinit var viewModelFactory: AppViewModelFactory
        private set
    val simpleName = this::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment is not attached to an activity when onCreate runs.
        viewModelFactory = Injection.provideAppViewModelFactory(activity!!.application)
    }

    fun getViewModelFactory(): AppViewModelFactory {
        return viewModelFactory
    }

    // The names some callers use for getViewModelFactory and simpleName.
    fun createViewModelFactory() = getViewModelFactory()
    val simpleName2 get() = simpleName

    /**
     * getViewModelFactory needs onCreate to have run first, or the lateinit read throws.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        this.clearViewCache()
    }

    open fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }
}
