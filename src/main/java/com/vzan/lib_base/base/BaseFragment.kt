/*
 * Base of the app's fragments: inflates the view binding through inflateBinding, creates the view
 * model from getViewModelClass, then calls initViews and initData once the view exists.
 * loadData is the refresh hook a subclass may call, from onResume for example.
 */
package com.vzan.lib_base.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.viewbinding.ViewBinding

abstract class BaseFragment<VM : ViewModel, VB : ViewBinding> : Fragment() {

    private var _binding: VB? = null
    protected val binding: VB
        get() = _binding ?: throw IllegalStateException("binding is used outside the fragment's view")

    protected lateinit var viewModel: VM
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel = getViewModelClass().getDeclaredConstructor().newInstance()
        return inflateBinding(inflater, container).also { _binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    abstract fun initViews()

    abstract fun initData()

    /** Reloads the page's data; [isRefresh] tells a pull-to-refresh from a plain load. */
    open fun loadData(isRefresh: Boolean) {}

    abstract fun getViewModelClass(): Class<VM>

    abstract fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    abstract fun getHostActivity(): FragmentActivity
}
