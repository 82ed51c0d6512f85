/*
 * Gathers past bookings through two chained requests. The online list is fetched first. However
 * that call ends, the EPOS list is fetched next, both up to yesterday's date. Only after the
 * second call ends does showHistory sort and group what was collected. Both lists land in the one
 * bookings field typed as Any, so the adapter receives OnlineReservation and Reservation objects
 * mixed together. A failed call adds nothing but never stops the chain. The adapter starts empty
 * and is refilled once per fetch.
 */
package com.garrotra.mobilepos.ui.reservation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.OnlineReservation
import com.garrotra.mobilepos.network.InterfaceAPI
import com.garrotra.mobilepos.network.RetrofitClientInstance
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.groupItemsByDate
import com.garrotra.mobilepos.utils.toNonNullString
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

/**
 * Past bookings, up to yesterday: online and EPOS ones together, newest day first, under date
 * headings.
 */
class ReservationHistory : Fragment() {
    /**
     * Filled by the two callbacks one after the other, never at once, because the EPOS call starts
     * only from the online call's callback. It is cleared at the start of every fetch so a
     * repeated fetch does not double the rows.
     */
    private val bookings = ArrayList<Any>()
    private var adapter: StickyReservationHeaderAdapter? = null
    private var tvNoData: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_reservation_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.ivBack).setOnClickListener { findNavController().popBackStack() }
        tvNoData = view.findViewById(R.id.tvNoData)
        val rvReservationHistory = view.findViewById<RecyclerView>(R.id.rvReservationHistory)
        rvReservationHistory.layoutManager = LinearLayoutManager(requireContext())
        // The empty lambda means a tap on a history row has no effect.
        adapter = StickyReservationHeaderAdapter(arrayListOf()) { }
        rvReservationHistory.adapter = adapter
        fetchHistory()
    }

    private fun fetchHistory() {
        bookings.clear()
        val yesterday = Calendar.getInstance()
        // Calendar rolls over months and years, so on the first of a month toDate is the last day
        // of the previous month.
        yesterday.add(Calendar.DATE, -1)
        val toDate = CommonFunctions.formatMiliToDesireFormat(yesterday.timeInMillis, "yyyy-MM-dd")
        // When retrofitInstance is null, api is null and the safe calls skip the whole fetch, so
        // showHistory never runs.
        val api = RetrofitClientInstance.retrofitInstance?.create(InterfaceAPI::class.java)
        api?.fetchOnlineBookingList(
            to_date = toDate,
            restaurant_id = MyApp.ourInstance.restaurant_id.toNonNullString()
        )?.enqueue(object : Callback<ArrayList<OnlineReservation>> {
            override fun onResponse(call: Call<ArrayList<OnlineReservation>>, response: Response<ArrayList<OnlineReservation>>) {
                // An unsuccessful response has a null body, so it adds nothing yet still moves on
                // to the EPOS list.
                response.body()?.let { bookings.addAll(it) }
                fetchEposHistory(api, toDate)
            }

            override fun onFailure(call: Call<ArrayList<OnlineReservation>>, t: Throwable) {
                // A network failure of the online list still lets the EPOS list load.
                fetchEposHistory(api, toDate)
            }
        })
    }

    private fun fetchEposHistory(api: InterfaceAPI, toDate: String) {
        api.fetchBookingList(to_date = toDate)
            .enqueue(object : Callback<ArrayList<com.garrotra.mobilepos.data.model.Reservation>> {
                override fun onResponse(
                    call: Call<ArrayList<com.garrotra.mobilepos.data.model.Reservation>>,
                    response: Response<ArrayList<com.garrotra.mobilepos.data.model.Reservation>>
                ) {
                    response.body()?.let { bookings.addAll(it) }
                    showHistory()
                }

                override fun onFailure(call: Call<ArrayList<com.garrotra.mobilepos.data.model.Reservation>>, t: Throwable) {
                    // On failure, whatever the online call added is still shown.
                    showHistory()
                }
            })
    }

    private fun showHistory() {
        // A callback may end after the fragment is detached; then nothing is shown.
        if (!isAdded) return
        // Sorts on the raw date strings, so the order is textual: zero-padded yyyy-MM-dd text
        // compares in date order. A booking with no date becomes "" and sorts last.
        val sorted = bookings.sortedByDescending {
            when (it) {
                is OnlineReservation -> it.booking_date.toNonNullString()
                is com.garrotra.mobilepos.data.model.Reservation -> it.reservation_date_time.toNonNullString()
                else -> ""
            }
        }
        adapter?.notifyBookingList(groupItemsByDate(sorted))
        // Tests sorted rather than the grouped list, so the empty message depends only on whether
        // any booking came back.
        tvNoData?.visibility = if (sorted.isEmpty()) View.VISIBLE else View.GONE
    }
}
