/*
 * Lets a screen supply only a layout id and a setupUI body. At run time the binding type is read
 * from the type argument the subclass declares, and that class's generated bind method is called
 * on the inflated view. setupUI can rely on both viewDataBinding and progressDialog being set.
 */
package com.garrotra.mobilepos.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.garrotra.mobilepos.utils.CommonFunctions
import java.lang.reflect.ParameterizedType

/**
 * Base of the binding screens. The layout from getLayoutId() is inflated and bound through the
 * generated binding class named by T (its static bind(View)), so viewDataBinding is ready when
 * onViewCreated runs. progressDialog is created before setupUI, which runs at the end of
 * onViewCreated.
 */
abstract class BaseFragment<T : ViewBinding> : Fragment() {

    /**
     * Null until onCreateView assigns it.
     */
    var viewDataBinding: T? = null
    var progressDialog: AlertDialog? = null

    abstract fun getLayoutId(): Int

    abstract fun setupUI()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(getLayoutId(), container, false)
        // bind is static on generated binding classes, so it is invoked with a null receiver; the
        // cast to T is unchecked.
        @Suppress("UNCHECKED_CAST")
        viewDataBinding = bindingClass().getMethod("bind", View::class.java).invoke(null, view) as T
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new dialog is made each time the view is created.
        progressDialog = CommonFunctions.customProgressDialog(activity)
        setupUI()
    }

    // The binding class is the type argument given to BaseFragment by the screen's class.
    private fun bindingClass(): Class<*> {
        var type: Class<*> = javaClass
        // Example: for class B : A and class A : BaseFragment<FooBinding>, the loop starts at B,
        // steps to A, and stops because A's superclass is BaseFragment.
        while (type.superclass != BaseFragment::class.java) {
            type = type.superclass
        }
        // The first type argument must be a concrete class; if it is a type variable, the cast
        // throws ClassCastException.
        return (type.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
    }
}
