/*
 * Base of the app's dialogs: onPrepare when created, the binding from createBinding, setupViews
 * once the view exists and setWindowLayout each time the dialog shows.
 */
package com.norvovia.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding

/**
 * Keeps a binding only while the dialog has a view. createBinding's result is stored in
 * onCreateView and cleared in onDestroyView, so requireBinding throws before the view exists or
 * after it is torn down. setWindowLayout runs after DialogFragment's own onStart has shown the
 * dialog, so the window can be laid out, and it runs again on every restart.
 */
abstract class BaseFragmentDialog<VB : ViewBinding> : DialogFragment() {

    private var binding: VB? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onPrepare()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createBinding(inflater, container).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onStart() {
        super.onStart()
        setWindowLayout()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference keeps a destroyed view tree from being held while the fragment
        // object lives on.
        binding = null
    }

    fun requireBinding(): VB = binding ?: throw IllegalStateException("binding is used outside the dialog's view")

    fun dismissDialog() {
        // Allowing state loss means that dismissing after the host has saved its state does not
        // throw, though the dismissal may not survive a restore.
        dismissAllowingStateLoss()
    }

    abstract fun onPrepare()

    abstract fun createBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    abstract fun setupViews()

    abstract fun setWindowLayout()
}
