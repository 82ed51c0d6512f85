/*
 * Lets staff take a payment that is not tied to an order, by MOTO, by an external card reader with
 * a typed amount, or by payment link. Each choice goes to OrderPaymentManage.initPayment with an
 * empty Order and PaymentMethod. On a CARD_READER_PAYMENT_SUCCESS result, the fragment stores the
 * outcome locally, posts approved payments to the server, and prints receipts on a printer chosen
 * from the default printer's model name. Each printer path prints a merchant copy, then hands off
 * to a printMerchant*Copy method for the customer copy. Business auto-print flags decide whether
 * each copy prints at once or only after a confirmation dialog. totalAmount is shared state: the
 * buttons set it, and the recording and printing steps read it later.
 */
package com.garrotra.mobilepos.ui.external_payment

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.dao.AppDatabase
import com.garrotra.mobilepos.data.model.CardReaderPrintModel
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.PaymentMethod
import com.garrotra.mobilepos.databinding.FragmentExternalPaymentBinding
import com.garrotra.mobilepos.model.Business
import com.garrotra.mobilepos.model.OrderExternalPayment
import com.garrotra.mobilepos.model.Printer
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.printer.CS20PrintHelper
import com.garrotra.mobilepos.printer.SunmiPrinter
import com.garrotra.mobilepos.printer.ZoneRichPrinter
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.ui.new_order.OrderPaymentManage
import com.garrotra.mobilepos.utils.APPROVED
import com.garrotra.mobilepos.utils.CARD_READER_PAYMENT_SUCCESS
import com.garrotra.mobilepos.utils.DECLINED
import com.garrotra.mobilepos.utils.EXTERNAL_CARD_READER_PAYMENT
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.openConfirmationWithCallbackDialog
import com.garrotra.mobilepos.utils.setSafeOnClickListener
import com.garrotra.mobilepos.utils.toNonNullString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * Implements View.OnClickListener only for the back arrow; the three payment options use
 * setSafeOnClickListener lambdas registered in setClickListener.
 */
class ExternalPaymentFragment : BaseFragment<FragmentExternalPaymentBinding>(),
    View.OnClickListener {

    /**
     * Assigned in setupUI from the MyApp singleton before any click handler is registered.
     */
    lateinit var myPreferences: MyPreferences
    /**
     * Assigned in setupUI only when an admin is logged in; every print method reads it, so
     * printing relies on that assignment having happened.
     */
    lateinit var selectedBusiness: Business
    /**
     * A fresh instance is built on each initPayment call and set back to null as soon as its
     * result callback fires.
     */
    var orderPaymentManage: OrderPaymentManage? = null
    /**
     * Raw amount text, with "" meaning no amount. Each button resets it to "" before starting a
     * payment. Commas are stripped before parsing, so "1,250.50" becomes 1250.5f.
     */
    var totalAmount: String = ""
    /**
     * The three printer helpers are created together in setupUI, but a successful payment uses
     * only one, picked in initPayment by the printer model name.
     */
    private var zoneRichPrinter: ZoneRichPrinter? = null
    private var cs20PrintHelper: CS20PrintHelper? = null
    private var sunmiPrinter: SunmiPrinter? = null

    /**
     * Both are read from the application singleton when the fragment is constructed, not in
     * setupUI.
     */
    var myApp: MyApp = MyApp.ourInstance
    var appDatabase: AppDatabase = myApp.appDatabase

    /**
     * 0 unless the ticket_header_type setting says otherwise: "center" gives 1 and "right" gives
     * 2. It is passed to the ZoneRich and Sunmi receipts; the CS20 receipt gets "" in that
     * position instead.
     */
    private var headerAlignment = 0

    /**
     * Null means no receipt is printed after a card reader payment; initPayment checks this before
     * choosing a helper.
     */
    private var defaultPrinter: Printer? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_external_payment
    }

    override fun setupUI() {

        // If the setting is missing, value is null, and the nullable equals returns false for both
        // checks, so headerAlignment keeps 0. The two checks are separate ifs, but a value can
        // match at most one of them.
        val headerAlignmentSettings = myApp.findSetting("ticket_header_type")
        if (headerAlignmentSettings?.value.equals("right")) {
            headerAlignment = 2
        }
        if (headerAlignmentSettings?.value.equals("center")) {
            headerAlignment = 1
        }

        // requireActivity throws if the fragment is not attached, so these helpers can only be
        // built once the fragment has a host activity.
        zoneRichPrinter = ZoneRichPrinter(requireActivity())
        cs20PrintHelper = CS20PrintHelper()
        sunmiPrinter = SunmiPrinter(requireActivity())

        myPreferences = myApp.myPreferences
        defaultPrinter = myPreferences.getDefaultPrinter(false)

        // selected_business!! throws when the logged-in admin has no selected business; when no
        // admin is logged in, selectedBusiness stays unassigned.
        if (myPreferences.loggedInAdmin != null) {
            selectedBusiness = myPreferences.loggedInAdmin!!.selected_business!!
        }

        // Registered last, so the handlers only run after preferences, the printer helpers and
        // defaultPrinter have been set above.
        setClickListener()
    }

    private fun setClickListener() {

        // The lookup by payment method id "9" (card reader) runs on the IO dispatcher, and the view change has
        // to go back to Main.
        lifecycleScope.launch(Dispatchers.IO) {

            val externalCardReaderPayment =
                appDatabase.paymentMethodDao().view("9")
            withContext(Dispatchers.Main) {
                // Hide the card reader option when the external card reader payment method is missing
                if (externalCardReaderPayment == null) {
                    viewDataBinding!!.txtCardReader.visibility = View.GONE
                }
            }

        }

        // MOTO starts with no amount, so initPayment sends 0F. The real amount comes back in the
        // card result when its entry mode is "MOTO".
        viewDataBinding!!.txtMoto.setSafeOnClickListener {
            totalAmount = ""
            initPayment(false)
        }

        // The card reader path asks for the amount first. Confirm stores the typed text in
        // totalAmount and starts a card reader payment; Cancel goes straight to goBack without
        // starting a payment.
        viewDataBinding!!.txtCardReader.setSafeOnClickListener {
            totalAmount = ""
            requireContext().openConfirmationWithCallbackDialog(
                "Please enter amount",
                "",
                "Cancel",
                "Confirm",
                showEditText = true,
                isFromCardReaderAmount = true,
                onConfirmClick = {
                    totalAmount = it
                    initPayment(true)
                },
                onCancelClick = {
                    goBack()
                }
            )
        }

        // Pay by link also starts with an empty amount (0F) and sets isFromPaymentLink, so it is
        // not flagged as a card reader payment.
        viewDataBinding!!.txtPayByLink.setSafeOnClickListener {
            totalAmount = ""
            this.initPayment(false, true)
        }

        viewDataBinding!!.imgBack.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only the back arrow is routed here; it pops the navigation back stack.
        when (v?.id) {
            R.id.imgBack -> {
                findNavController().popBackStack()
            }
        }
    }

    /**
     * Connects to the default printer by its IP before printing. The method is entered twice per
     * sale: once with "Merchant Copy" from initPayment, and again with "Customer Copy" from
     * printMerchantCopy, so it reconnects for the second copy.
     */
    private fun printCardReaderZoneRich(copyType: String, cardReaderPrintModel: CardReaderPrintModel) {
        try {
            zoneRichPrinter!!.connectPrinter(defaultPrinter!!.ip!!)
            // Case-insensitive substring test: "Merchant Copy" takes the merchant branch and
            // "Customer Copy" falls through to the else branch.
            if (copyType.lowercase(Locale.getDefault()).contains("merchant")) {
                // "true" in any case or exactly "1" prints the merchant copy without asking. Null,
                // "0" or "false" shows the dialog below.
                if (selectedBusiness.auto_merchant_print != null && (selectedBusiness.auto_merchant_print.equals(
                        "true", true
                    ) || selectedBusiness.auto_merchant_print.equals("1"))
                ) {
                    // The total is passed twice, with "" between the two. The merchant copy is
                    // printed before printMerchantCopy decides on the customer copy.
                    zoneRichPrinter!!.printCardReaderReceipt(
                        myApp.businessLogo,
                        "",
                        copyType,
                        selectedBusiness.header_a.toNonNullString(),
                        selectedBusiness.header_b.toNonNullString(),
                        headerAlignment,
                        totalAmount,
                        "",
                        totalAmount,
                        cardReaderPrintModel.mainContent,
                        cardReaderPrintModel.please,
                        cardReaderPrintModel.dateFinal,
                        selectedBusiness.footer_a.toNonNullString(),
                        selectedBusiness.footer_b.toNonNullString(),
                        myApp.myPreferences
                    )
                    printMerchantCopy(copyType, cardReaderPrintModel)
                } else {
                    // Confirm prints the merchant copy and then moves on to the customer-copy
                    // decision. Cancel skips both copies and calls goBack.
                    requireContext().openConfirmationWithCallbackDialog(
                        "Is Merchant Copy required?",
                        "",
                        "Cancel",
                        "Confirm",
                        onConfirmClick = {
                            zoneRichPrinter!!.printCardReaderReceipt(
                                myApp.businessLogo,
                                "",
                                copyType,
                                selectedBusiness.header_a.toNonNullString(),
                                selectedBusiness.header_b.toNonNullString(),
                                headerAlignment,
                                totalAmount,
                                "",
                                totalAmount,
                                cardReaderPrintModel.mainContent,
                                cardReaderPrintModel.please,
                                cardReaderPrintModel.dateFinal,
                                selectedBusiness.footer_a.toNonNullString(),
                                selectedBusiness.footer_b.toNonNullString(),
                                myApp.myPreferences
                            )
                            printMerchantCopy(copyType, cardReaderPrintModel)
                        },
                        onCancelClick = {
                            goBack()
                        }
                    )
                }
            } else {
                // The customer copy ends the chain, so goBack runs only after it has printed.
                zoneRichPrinter!!.printCardReaderReceipt(
                    myApp.businessLogo,
                    "",
                    copyType,
                    selectedBusiness.header_a.toNonNullString(),
                    selectedBusiness.header_b.toNonNullString(),
                    headerAlignment,
                    totalAmount,
                    "",
                    totalAmount,
                    cardReaderPrintModel.mainContent,
                    cardReaderPrintModel.please,
                    cardReaderPrintModel.dateFinal,
                    selectedBusiness.footer_a.toNonNullString(),
                    selectedBusiness.footer_b.toNonNullString(),
                    myApp.myPreferences
                )
                goBack()
            }
        } catch (e: Exception) {
            // The catch covers only the connect and print calls made directly in this method.
            // Dialog callbacks run later, after this try block has returned.
            e.printStackTrace()
        }
    }

    /**
     * Same merchant-then-customer flow as printCardReaderZoneRich, but with no connect step. It
     * passes "" instead of headerAlignment and does not pass preferences to the helper.
     */
    private fun printCardReaderCs20(copyType: String, cardReaderPrintModel: CardReaderPrintModel) {
        try {
            if (copyType.lowercase(Locale.getDefault()).contains("merchant")) {
                if (selectedBusiness.auto_merchant_print != null && (selectedBusiness.auto_merchant_print.equals(
                        "true", true
                    ) || selectedBusiness.auto_merchant_print.equals("1"))
                ) {
                    cs20PrintHelper!!.printCardReaderReceipt(
                        myApp.businessLogo,
                        "",
                        copyType,
                        selectedBusiness.header_a.toNonNullString(),
                        selectedBusiness.header_b,
                        "",
                        totalAmount,
                        "",
                        totalAmount,
                        cardReaderPrintModel.mainContent,
                        cardReaderPrintModel.please,
                        cardReaderPrintModel.dateFinal,
                        selectedBusiness.footer_a,
                        selectedBusiness.footer_b
                    )
                    printMerchantCs20Copy(copyType, cardReaderPrintModel)
                } else {
                    requireContext().openConfirmationWithCallbackDialog(
                        "Is Merchant Copy required?",
                        "",
                        "Cancel",
                        "Confirm",
                        onConfirmClick = {
                            cs20PrintHelper!!.printCardReaderReceipt(
                                myApp.businessLogo,
                                "",
                                copyType,
                                selectedBusiness.header_a.toNonNullString(),
                                selectedBusiness.header_b.toNonNullString(),
                                "",
                                totalAmount,
                                "",
                                totalAmount,
                                cardReaderPrintModel.mainContent,
                                cardReaderPrintModel.please,
                                cardReaderPrintModel.dateFinal,
                                selectedBusiness.footer_a.toNonNullString(),
                                selectedBusiness.footer_b.toNonNullString()
                            )
                            printMerchantCs20Copy(copyType, cardReaderPrintModel)
                        },
                        onCancelClick = {
                            goBack()
                        }
                    )
                }
            } else {
                cs20PrintHelper!!.printCardReaderReceipt(
                    myApp.businessLogo,
                    "",
                    copyType,
                    selectedBusiness.header_a,
                    selectedBusiness.header_b,
                    "",
                    totalAmount,
                    "",
                    totalAmount,
                    cardReaderPrintModel.mainContent,
                    cardReaderPrintModel.please,
                    cardReaderPrintModel.dateFinal,
                    selectedBusiness.footer_a,
                    selectedBusiness.footer_b
                )
                goBack()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * printCardReaderCs20 only calls this after printing a merchant copy. The customer copy it
     * triggers goes back through printCardReaderCs20 with "Customer Copy", which takes the
     * non-merchant branch, so the chain stops after two copies.
     */
    private fun printMerchantCs20Copy(copyType: String, cardReaderPrintModel: CardReaderPrintModel) {
        if (copyType.lowercase(Locale.getDefault()).contains("merchant")) {
            // Same flag rule as auto_merchant_print: "true" in any case or "1" prints the customer
            // copy at once; anything else asks first, and Cancel calls goBack.
            if (selectedBusiness.auto_customer_print != null && (selectedBusiness.auto_customer_print.equals(
                    "true", true
                ) || selectedBusiness.auto_customer_print.equals("1"))
            ) {
                printCardReaderCs20("Customer Copy", cardReaderPrintModel)
            } else {
                requireContext().openConfirmationWithCallbackDialog(
                    "Is Customer Copy required?",
                    "",
                    "Cancel",
                    "Confirm",
                    onConfirmClick = {
                        printCardReaderCs20("Customer Copy", cardReaderPrintModel)
                    },
                    onCancelClick = {
                        goBack()
                    }
                )
            }
        } else {
            goBack()
        }
    }

    /**
     * Same flow as printCardReaderCs20, but passes headerAlignment and preferences like the
     * ZoneRich path, with no connect step.
     */
    private fun printCardReaderSunmi(copyType: String, cardReaderPrintModel: CardReaderPrintModel) {
        try {
            if (copyType.lowercase(Locale.getDefault()).contains("merchant")) {
                if (selectedBusiness.auto_merchant_print != null && (selectedBusiness.auto_merchant_print.equals(
                        "true", true
                    ) || selectedBusiness.auto_merchant_print.equals("1"))
                ) {
                    sunmiPrinter!!.printCardReaderReceipt(
                        myApp.businessLogo,
                        "",
                        copyType,
                        selectedBusiness.header_a.toNonNullString(),
                        selectedBusiness.header_b,
                        headerAlignment,
                        totalAmount,
                        "",
                        totalAmount,
                        cardReaderPrintModel.mainContent,
                        cardReaderPrintModel.please,
                        cardReaderPrintModel.dateFinal,
                        selectedBusiness.footer_a,
                        selectedBusiness.footer_b,
                        myApp.myPreferences
                    )
                    printMerchantSunmiCopy(copyType, cardReaderPrintModel)
                } else {
                    requireContext().openConfirmationWithCallbackDialog(
                        "Is Merchant Copy required?",
                        "",
                        "Cancel",
                        "Confirm",
                        onConfirmClick = {
                            sunmiPrinter!!.printCardReaderReceipt(
                                myApp.businessLogo,
                                "",
                                copyType,
                                selectedBusiness.header_a.toNonNullString(),
                                selectedBusiness.header_b.toNonNullString(),
                                headerAlignment,
                                totalAmount,
                                "",
                                totalAmount,
                                cardReaderPrintModel.mainContent,
                                cardReaderPrintModel.please,
                                cardReaderPrintModel.dateFinal,
                                selectedBusiness.footer_a.toNonNullString(),
                                selectedBusiness.footer_b.toNonNullString(),
                                myApp.myPreferences
                            )
                            printMerchantSunmiCopy(copyType, cardReaderPrintModel)
                        },
                        onCancelClick = {
                            goBack()
                        }
                    )
                }
            } else {
                sunmiPrinter!!.printCardReaderReceipt(
                    myApp.businessLogo,
                    "",
                    copyType,
                    selectedBusiness.header_a,
                    selectedBusiness.header_b,
                    headerAlignment,
                    totalAmount,
                    "",
                    totalAmount,
                    cardReaderPrintModel.mainContent,
                    cardReaderPrintModel.please,
                    cardReaderPrintModel.dateFinal,
                    selectedBusiness.footer_a,
                    selectedBusiness.footer_b,
                    myApp.myPreferences
                )
                goBack()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sunmi counterpart of printMerchantCs20Copy; the customer copy goes back through
     * printCardReaderSunmi.
     */
    private fun printMerchantSunmiCopy(copyType: String, cardReaderPrintModel: CardReaderPrintModel) {
        if (copyType.lowercase(Locale.getDefault()).contains("merchant")) {
            // auto_customer_print is read the same way as in printMerchantCs20Copy: "true" in any
            // case or "1" skips the dialog.
            if (selectedBusiness.auto_customer_print != null && (selectedBusiness.auto_customer_print.equals(
                    "true", true
                ) || selectedBusiness.auto_customer_print.equals("1"))
            ) {
                printCardReaderSunmi("Customer Copy", cardReaderPrintModel)
            } else {
                requireContext().openConfirmationWithCallbackDialog(
                    "Is Customer Copy required?",
                    "",
                    "Cancel",
                    "Confirm",
                    onConfirmClick = {
                        printCardReaderSunmi("Customer Copy", cardReaderPrintModel)
                    },
                    onCancelClick = {
                        goBack()
                    }
                )
            }
        } else {
            goBack()
        }
    }

    /**
     * ZoneRich counterpart of printMerchantCs20Copy; the customer copy goes back through
     * printCardReaderZoneRich.
     */
    private fun printMerchantCopy(copyType: String, cardReaderPrintModel: CardReaderPrintModel) {
        if (copyType.lowercase(Locale.getDefault()).contains("merchant")) {
            // Same auto_customer_print rule as the other two printMerchant*Copy methods; Cancel
            // here ends the chain without a customer copy.
            if (selectedBusiness.auto_customer_print != null && (selectedBusiness.auto_customer_print.equals(
                    "true", true
                ) || selectedBusiness.auto_customer_print.equals("1"))
            ) {
                printCardReaderZoneRich("Customer Copy", cardReaderPrintModel)
            } else {
                requireContext().openConfirmationWithCallbackDialog(
                    "Is Customer Copy required?",
                    "",
                    "Cancel",
                    "Confirm",
                    onConfirmClick = {
                        printCardReaderZoneRich("Customer Copy", cardReaderPrintModel)
                    },
                    onCancelClick = {
                        goBack()
                    }
                )
            }
        } else {
            goBack()
        }
    }

    /**
     * Each call builds a new OrderPaymentManage tied to this fragment's lifecycleScope, then
     * passes an empty Order and PaymentMethod along with the two payment-type flags. Only a
     * CARD_READER_PAYMENT_SUCCESS result is handled; any other result is dropped after
     * orderPaymentManage is cleared.
     */
    private fun initPayment(isFromCardReaderPayment: Boolean, isFromPaymentLink: Boolean = false) {

        orderPaymentManage = OrderPaymentManage(
            requireContext(),
            lifecycleScope,
            requireActivity()
        )

        // The amount is parsed as "" → 0F, otherwise commas are removed and toFloat is called. For
        // example, "2,000" gives 2000f. Text that is not a number makes toFloat throw before the
        // payment starts.
        orderPaymentManage!!.initPayment(
            Order(),
            PaymentMethod(),
            if (totalAmount.toNonNullString() == "") 0F else totalAmount.replace(",", "")
                .toFloat(),
            "",
            "",
            0,
            "",
            0,
            true,
            isFromPaymentLink = isFromPaymentLink,
            isCardReaderPayment = isFromCardReaderPayment
        ) { result, data ->
            orderPaymentManage = null
            when (result) {
                CARD_READER_PAYMENT_SUCCESS -> {
                    // This result code is expected to carry a CardReaderPrintModel; any other data
                    // type throws ClassCastException here.
                    val cardDetails = data as CardReaderPrintModel
                    // When the card result reports MOTO entry, its amount replaces totalAmount,
                    // which the MOTO button cleared, so the record and receipts show the charged amount.
                    if (cardDetails.entryMode.toNonNullString() == "MOTO") {
                        totalAmount = cardDetails.totalAmount.toNonNullString()
                    }
                    // The payment is recorded before printing, and totalAmount has already been
                    // updated above. paymentSuccess decides whether it is stored as APPROVED or
                    // DECLINED.
                    callExternalPaymentApi(cardDetails.paymentSuccess)

                    // Chooses a helper from the lowercased model name; the first match wins. "88
                    // h" uses ZoneRich, "t2" or "sunmi" uses Sunmi, and "pos-80", "pos 80" or
                    // "yoke4" uses CS20. For example, "POS 80" becomes "pos 80" and goes to
                    // printCardReaderCs20. A name matching none of these prints nothing.
                    if (defaultPrinter != null) {
                        if (defaultPrinter?.printer_model_name != null) {
                            if (defaultPrinter!!.printer_model_name.toNonNullString()
                                    .lowercase(Locale.ROOT).contains("88 h")
                            ) {
                                printCardReaderZoneRich("Merchant Copy", cardDetails)
                            } else if (defaultPrinter!!.printer_model_name.toNonNullString()
                                    .lowercase(Locale.ROOT).contains("t2")
                            ) {
                                printCardReaderSunmi("Merchant Copy", cardDetails)
                            } else if (defaultPrinter!!.printer_model_name.toNonNullString()
                                    .lowercase(Locale.ROOT).contains("sunmi")
                            ) {
                                printCardReaderSunmi("Merchant Copy", cardDetails)
                            } else if (defaultPrinter!!.printer_model_name.toNonNullString()
                                    .lowercase(Locale.ROOT).contains("pos-80") ||
                                defaultPrinter!!.printer_model_name.toNonNullString()
                                    .lowercase(Locale.ROOT).contains("pos 80")
                            ) {
                                printCardReaderCs20("Merchant Copy", cardDetails)
                            } else if (defaultPrinter!!.printer_model_name.toNonNullString()
                                    .lowercase(Locale.ROOT).contains("yoke4")
                            ) {
                                printCardReaderCs20("Merchant Copy", cardDetails)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher and reads totalAmount when the coroutine runs, using the same
     * parsing as initPayment. Every result is inserted into the local orderExternalPayment table.
     * Only approved payments are also sent to the server.
     */
    private fun callExternalPaymentApi(paymentSuccess: Boolean) {
        lifecycleScope.launch(Dispatchers.IO) {
            val externalPayment = OrderExternalPayment()
            externalPayment.payment_method_name = "External Card Reader Payment"
            externalPayment.payment_method_id = EXTERNAL_CARD_READER_PAYMENT
            externalPayment.amount =
                if (totalAmount.toNonNullString() == "") 0F else totalAmount.replace(",", "")
                    .toFloat()
            // updater_id stays null when no user is logged in.
            externalPayment.updater_id = myPreferences.getLoggedInUser()?.id
            externalPayment.payment_status = if (paymentSuccess) APPROVED else DECLINED
            appDatabase.orderExternalPaymentDao().insert(externalPayment)
            if (paymentSuccess) {
                // getRetrofitInstance is nullable here, so if it returns null the safe calls skip
                // creating and sending the request.
                val api: InterfaceAPI? = RetrofitClientInstance.getRetrofitInstance()
                    ?.create(InterfaceAPI::class.java)
                val call: Call<JSONObject>? = api?.callExternalPaymentApi(externalPayment)
                // enqueue returns at once and the response arrives on Retrofit's callback, so the
                // coroutine finishes without waiting for the server.
                call?.enqueue(object : Callback<JSONObject> {
                    override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
                    }

                    override fun onFailure(call: Call<JSONObject>, t: Throwable) {
                    }
                })
            }
        }
    }

    /**
     * Last step shared by every print chain and by every Cancel in the amount and copy dialogs.
     */
    private fun goBack() {

    }
}
