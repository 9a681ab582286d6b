package com.renvofen.jlcam.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    abstract fun layout(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layout(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewInit()
    }

    /**
     * Called once the view exists.
     */
    open fun onViewInit() {
    }

    /**
     * Closes a fragment that was added to the back stack.
     */
    fun finish() {
        parentFragmentManager.popBackStack()
    }
}
