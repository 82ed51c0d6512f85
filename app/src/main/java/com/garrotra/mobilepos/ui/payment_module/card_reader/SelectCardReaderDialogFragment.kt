/*
 * Presents a dialog in which the user picks one card reader, then reports the choice through a
 * DialogDismissListener. Stripe Terminal readers arrive as a Gson-encoded JSON list under the
 * "readers" argument. The logged-in admin's selected business adds its BusinessCardReader entries,
 * and both kinds go into one list that CardReaderAdapter displays. The "stripe" argument decides
 * which kind of selection Confirm requires and returns, while Cancel reports null. The default
 * card reader saved in preferences is preselected when one exists.
 */
package com.garrotra.mobilepos.ui.payment_module.card_reader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.stripe.stripeterminal.external.models.Reader
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.interface_package.DialogDismissListener
import com.garrotra.mobilepos.model.BusinessCardReader
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.ToastUtils

class SelectCardReaderDialogFragment : DialogFragment() {

    private var btnCancel: TextView? = null
    private var btnConfirm: TextView? = null

    private var selectedCardReader: BusinessCardReader? = null
    private var stripeReader: Reader? = null

    private var dialogDismissListener: DialogDismissListener? = null

    /**
     * Passed to the adapter by reference. onViewCreated adds the Stripe readers first, then
     * initViews appends the business readers before building the adapter, so Stripe readers are
     * listed above business readers.
     */
    private val cardReaders: ArrayList<Any> = ArrayList()

    /**
     * True when the caller set the stripe argument; it chooses which selection field Confirm
     * checks and returns.
     */
    private var stripe = false

    override fun getTheme(): Int {
        return R.style.MyDialog
    }

    override fun onStart() {
        super.onStart()
        // Back presses and outside touches do not close the dialog, so the user closes it through
        // Confirm or Cancel.
        dialog!!.setCancelable(false)
        val window = dialog!!.window
        window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Without a listener the buttons still dismiss the dialog but report nothing.
     */
    fun setDialogDismissListener(dialogDismissListener: DialogDismissListener?) {
        this.dialogDismissListener = dialogDismissListener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.dialog_select_cardreader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // Loaded before the views are built so initViews can preselect it.
            selectedCardReader = MyApp.ourInstance.myPreferences.defaultCardReader

            if (arguments != null) {
                val gson = Gson()
                // A missing argument string makes Gson return null, and an empty list adds
                // nothing; both leave only the business readers.
                val dataArray: ArrayList<Reader>? = gson.fromJson(
                    requireArguments().getString("readers"),
                    object : TypeToken<ArrayList<Reader>>() {}.type
                )
                if (dataArray != null && dataArray.size > 0) {
                    cardReaders.addAll(dataArray)
                }

                stripe = requireArguments().getBoolean("stripe")
            }

            initViews(view)

            setListeners()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    private fun initViews(view: View) {
        try {
            btnConfirm = view.findViewById(R.id.btnConfirm)
            btnCancel = view.findViewById(R.id.btnCancel)

            val rvCardReaders = view.findViewById<RecyclerView>(R.id.rvCardReaders)

            // Business readers are appended only when an admin is logged in and has a selected
            // business with a non-null reader list.
            val admin = MyApp.ourInstance.myPreferences.loggedInAdmin
            if (admin != null) {
                if (admin.selected_business != null) {
                    if (admin.selected_business!!.card_readers != null) {
                        cardReaders.addAll(admin.selected_business!!.card_readers!!)
                    }
                }
            }

            val cardReaderAdapter =
                CardReaderAdapter(cardReaders) { _, item ->
                    try {
                        if (item is BusinessCardReader) {
                            selectedCardReader = item
                            btnConfirm!!.isEnabled = true
                        } else if (item is Reader) {
                            stripeReader = item
                            btnConfirm!!.isEnabled = true
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            rvCardReaders.adapter = cardReaderAdapter
            rvCardReaders.layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            // Preselects the saved default by id. The adapter compares it case-insensitively with
            // the keys of both business and Stripe rows.
            if (selectedCardReader != null) {
                cardReaderAdapter.selectedId = selectedCardReader!!.id
                cardReaderAdapter.notifyDataSetChanged()

                btnConfirm!!.isEnabled = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setListeners() {
        try {
            btnConfirm!!.setOnClickListener {
                try {
                    // Stripe mode needs a Reader and the other mode a BusinessCardReader; without
                    // the right one a snackbar asks for a choice and the dialog stays open.
                    if (stripe && stripeReader == null) {
                        ToastUtils.makeSnackToast(activity, "Please select card reader")
                        return@setOnClickListener
                    } else if (!stripe && selectedCardReader == null) {
                        ToastUtils.makeSnackToast(activity, "Please select card reader")
                        return@setOnClickListener
                    }

                    if (dialogDismissListener != null) {
                        // Only the object for the current mode is sent, even if a reader of the
                        // other kind was also clicked.
                        val card = if (stripe) {
                            stripeReader
                        } else {
                            selectedCardReader
                        }
                        dialogDismissListener!!.onDialogDismiss(card)
                    }
                    dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            btnCancel!!.setOnClickListener {
                try {
                    if (dialogDismissListener != null) {
                        // Null tells the listener that no reader was chosen.
                        dialogDismissListener!!.onDialogDismiss(null)
                    }
                    dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
