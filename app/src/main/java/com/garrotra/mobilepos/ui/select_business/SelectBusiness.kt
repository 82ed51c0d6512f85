/*
 * Fetches the list of businesses from the server, shows it in a vertical list and stores whichever
 * business is tapped in preferences before moving on. setupUI sets things up in a fixed order:
 * preferences first, then the adapter and its listeners, then the network request. The businesses
 * list is shared by reference with the adapter, so a response refills it in place and then tells
 * the adapter to redraw. A tap writes the chosen id and the updated logged-in admin to both the
 * current and the offline-login preference keys. Next then navigates to one of two destinations
 * depending on the logged-in admin's email.
 */
package com.garrotra.mobilepos.ui.select_business

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.adapter.BusinessSelectionAdapter
import com.garrotra.mobilepos.databinding.FragmentSelectBusinessBinding
import com.garrotra.mobilepos.interface_package.RecyclerViewItemClickListener
import com.garrotra.mobilepos.model.Business
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.BaseFragment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.MyPreferences
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.disableForOneSecond
import com.garrotra.mobilepos.utils.isNetworkConnected
import com.garrotra.mobilepos.utils.showCustomToast
import com.garrotra.mobilepos.utils.toNonNullString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectBusiness : BaseFragment<FragmentSelectBusinessBinding>() {

    /**
     * Must be built in initAdapter before any response arrives, because onResponse calls
     * notifyDataSetChanged on it.
     */
    lateinit var selectBusinessAdapter: BusinessSelectionAdapter

    /**
     * Set only by a tap on a list item; it stays null when Next is enabled by a previously saved
     * id.
     */
    var selectedBusiness: Business? = null

    /**
     * The adapter gets this same instance, so it must be changed in place and never reassigned.
     */
    val businesses: ArrayList<Business> = arrayListOf()

    private lateinit var myPreferences: MyPreferences

    override fun getLayoutId(): Int {
        return R.layout.fragment_select_business
    }

    override fun setupUI() {
        // Assigned first because both the click handler and the preselection in initAdapter read
        // it.
        myPreferences = MyApp.ourInstance.myPreferences
        initAdapter()
        callBusinessListApi()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initAdapter() {
        // Next stays disabled until a business is tapped or one was already saved.
        viewDataBinding!!.btnNext.isEnabled = false

        selectBusinessAdapter =
            BusinessSelectionAdapter(businesses, object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    viewDataBinding!!.btnNext.isEnabled = true

                    // The adapter must pass a Business as data, or this cast throws
                    // ClassCastException.
                    selectedBusiness = data as Business

                    myPreferences.saveBusinessId(selectedBusiness?.id)
                    myPreferences.saveForOfflineLoginBusinessId(selectedBusiness?.id)
                    // The splash pulls the chosen business's data again.
                    myPreferences.savePullStatus(false)

                    // If no admin is stored, loggedInAdmin is null, the selection is skipped and
                    // null is passed to both save calls.
                    val loggedInAdmin = myPreferences.loggedInAdmin
                    loggedInAdmin?.selected_business = selectedBusiness
                    myPreferences.saveLoggedInAdmin(loggedInAdmin)
                    myPreferences.saveForOfflineLoginLoggedInAdmin(loggedInAdmin)
                }
            })

        // A business id saved on an earlier visit is highlighted again and Next is enabled without
        // a new tap.
        if (!Validators.isNullOrEmpty(myPreferences.businessId)) {
            selectBusinessAdapter.setSelectedBusinessId(toNonNullString(myPreferences.businessId))
            viewDataBinding!!.btnNext.isEnabled = true
        }

        viewDataBinding!!.rvBusinessList.apply {
            adapter = selectBusinessAdapter
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        }

        viewDataBinding!!.btnNext.setOnClickListener {
            it.disableForOneSecond()

            val loggedInAdmin = myPreferences.loggedInAdmin
            // The test account goes to the splash screen instead of device registration
            if (toNonNullString(loggedInAdmin?.login_email).equals("test@example.com", ignoreCase = true)) {
                findNavController().navigate(SelectBusinessDirections.actionSelectBusinessToSplash())
            } else {
                findNavController().navigate(SelectBusinessDirections.actionSelectBusinessToRegisterDevice())
            }
        }
    }

    private fun callBusinessListApi() {
        // With no connection only a toast is shown; the progress bar stays hidden and the list
        // stays empty.
        if (requireContext().isNetworkConnected()) {
            viewDataBinding!!.progressBusiness.visibility = View.VISIBLE
            lifecycleScope.launch(Dispatchers.IO) {
                // If getRetrofitInstance or create returns null, the safe-call chain stops, so no
                // request is sent and no callback runs.
                RetrofitClientInstance.getRetrofitInstance()?.create(InterfaceAPI::class.java)
                    ?.fetchBusinessList()?.enqueue(object : Callback<MutableList<Business>?> {
                        override fun onResponse(
                            call: Call<MutableList<Business>?>,
                            response: Response<MutableList<Business>?>
                        ) {
                            // The request can finish after the fragment has been detached, and
                            // requireContext would then throw IllegalStateException.
                            if (!isAdded) return
                            viewDataBinding!!.progressBusiness.visibility = View.GONE
                            if (response.isSuccessful) {
                                val businessList = response.body()
                                if (businessList != null) {
                                    // isSuccessful covers every 2xx code, but only 200 fills the
                                    // list; for example, a 204 shows response.message() instead.
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            viewDataBinding!!.rvBusinessList.visibility = View.VISIBLE
                                            // Clearing before addAll replaces the old rows rather
                                            // than appending a second copy of them.
                                            businesses.clear()
                                            businesses.addAll(businessList)
                                            selectBusinessAdapter.notifyDataSetChanged()
                                        } else {
                                            requireContext().showCustomToast(response.message())
                                        }
                                    } else {
                                        requireContext().showCustomToast(response.message())
                                    }
                                } else {
                                    requireContext().showCustomToast("Error occurred while login")
                                }
                            } else {
                                // Only a 400 with an error body is read as JSON, and its "message"
                                // field is shown; every other failure code, and a 400 body that is
                                // not JSON or lacks the field, shows the fixed text.
                                if ((response.code() == 400) && response.errorBody() != null) {
                                    try {
                                        // string() consumes the error body, so it is read only
                                        // once here.
                                        val jsonObject = JSONObject(response.errorBody()!!.string())
                                        // getString throws JSONException when "message" is
                                        // missing, which the catch below turns into the fixed
                                        // text.
                                        requireContext().showCustomToast(jsonObject.getString("message"))
                                    } catch (e: JSONException) {
                                        requireContext().showCustomToast("Error occurred while login")
                                    }
                                } else if (response.code() >= 500) {
                                    requireContext().showCustomToast("Error occurred while login")
                                } else {
                                    requireContext().showCustomToast("Error occurred while login")
                                }
                            }
                        }

                        override fun onFailure(call: Call<MutableList<Business>?>, t: Throwable) {
                            // The same detach check as in onResponse, for a request that fails
                            // after the fragment has gone.
                            if (!isAdded) return
                            viewDataBinding!!.progressBusiness.visibility = View.GONE
                            // A Throwable with no message goes through toNonNullString before
                            // being shown.
                            requireContext().showCustomToast(toNonNullString(t.message))
                        }

                    })
            }
        } else {
            requireContext().showCustomToast(getString(R.string.no_internet_connection))
        }
    }
}
