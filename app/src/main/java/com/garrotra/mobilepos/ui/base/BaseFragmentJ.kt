/*
 * Gives subclasses three shortcuts, all read from the MyApp singleton in onAttach. They are
 * lateinit, so reading any of them before the fragment is attached throws
 * UninitializedPropertyAccessException. Subclasses that override onAttach must call super first.
 */
package com.garrotra.mobilepos.ui.base

import android.content.Context
import androidx.fragment.app.Fragment
import com.garrotra.mobilepos.data.dao.AppDatabase
import com.garrotra.mobilepos.utils.MyPreferences

/**
 * Base of the screens that inflate their own views. The application, its preferences and its
 * database are set when the fragment is attached, before onCreateView and onViewCreated.
 */
open class BaseFragmentJ : Fragment() {

    lateinit var myApp: MyApp
    lateinit var myPreferences: MyPreferences
    lateinit var appDatabase: AppDatabase

    override fun onAttach(context: Context) {
        super.onAttach(context)
        myApp = MyApp.ourInstance
        myPreferences = myApp.myPreferences
        appDatabase = myApp.appDatabase
    }
}
