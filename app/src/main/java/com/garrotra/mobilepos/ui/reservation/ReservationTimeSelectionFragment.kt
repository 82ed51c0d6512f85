/*
 * Shows a full-screen dialog where the user picks a reservation time from a two-column grid of
 * slots, or a custom time through a clock picker, and reports the choice to a
 * DialogDismissListener. onViewCreated reads the preselected time, builds the views and the
 * adapter, wires the buttons and then fills the slot list. That order matters because fetchSlots
 * highlights and refreshes through the adapter made in initViews. The fragment and
 * TimeslotsSelectionAdapter share one list, timeSlotsString, whose last entry is the custom entry;
 * the fragment edits it and then calls notifyDataSetChanged. Confirm hands back selectedTimeSlot,
 * and cancel hands back null.
 */
package com.garrotra.mobilepos.ui.reservation

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.interface_package.DialogDismissListener
import com.garrotra.mobilepos.interface_package.RecyclerViewItemClickListener
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class ReservationTimeSelectionFragment : DialogFragment() {
    private var dialogDismissListener: DialogDismissListener?=null
    private var adapter: TimeslotsSelectionAdapter?= null
    private var tvSelectedTime: TextView?= null
    private var btnConfirm: Button?= null
    private var btnCancel: Button?= null
    /**
     * Shared by reference with the adapter, so changes here appear in the grid after a notify
     * call. The last element is "Custom" or, after a valid pick, the picked time.
     */
    private val timeSlotsString = ArrayList<String>()
    /**
     * The value sent on confirm. It starts empty and can turn null if the arguments lack
     * "selected_time", since Bundle.getString returns null for a missing key. It is reset to empty
     * when a picked custom time lies in the past.
     */
    private var selectedTimeSlot :String?= ""
    override fun getTheme(): Int {
        return R.style.MyDialog
    }

    override fun onStart() {
        super.onStart()
        val dialog: Dialog? = dialog
        // Not cancelable, so back presses and outside taps don't close the dialog; only the Cancel
        // and Confirm buttons dismiss it.
        dialog!!.setCancelable(false)
        if (dialog != null) {
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    fun setDialogDismissListener(dialogDismissListener: DialogDismissListener?){
        this.dialogDismissListener = dialogDismissListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_reservation_timeslot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            if (arguments!=null){
                // A preselected time passed by the caller; fetchSlots highlights it when it equals
                // one of the generated slots.
                selectedTimeSlot = requireArguments().getString("selected_time")
            }
            initViews(view)
            setListeners()
            fetchSlots()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Builds "HH:mm" slots from the site settings, from start to end inclusive, stepping by the
     * gap in minutes. Example: start 10:00, end 11:00 and gap 30 give 10:00, 10:30, 11:00 and then
     * Custom. When either bound is missing or empty, the grid holds only the Custom entry.
     */
    private fun fetchSlots(){
        try {
            var mMyApp = MyApp.ourInstance
            var reservationStartTime = mMyApp.findSetting("reservation_start_time")
            var reservationEndTime = mMyApp.findSetting("reservation_end_time")
            var reservationSlotGap = mMyApp.findSetting("reservation_slot_gap")
            Log.e("reservationOpening","reservationOpening ${reservationStartTime?.value} size ${mMyApp.siteSettings.size}")
            if (reservationStartTime!=null && reservationEndTime!=null && !Validators.isNullOrEmpty(reservationEndTime.value) && !Validators.isNullOrEmpty(reservationStartTime.value)){
                var start: Date = CommonFunctions.convertStringDateToDate(reservationStartTime.value,"HH:mm")
                var end: Date = CommonFunctions.convertStringDateToDate(reservationEndTime.value,"HH:mm")
                timeSlotsString.clear()
                while (start.time <= end.time) {
                    timeSlotsString.add(CommonFunctions.formatMiliToDesireFormat(start.time,"HH:mm"))
                    val cal = Calendar.getInstance()
                    cal.time = start
                    // the slot gap is given in minutes
                    if (reservationSlotGap!=null){
                        // The gap setting must be an integer string, since toInt parses it.
                        cal.add(Calendar.MINUTE, reservationSlotGap.value!!.toInt())
                    }else{
                        // no slot gap set, fall back to 15 minutes
                        cal.add(Calendar.MINUTE, 15)
                    }

                    start = cal.time
                }
                // last entry lets the user pick a custom time
                timeSlotsString.add("Custom")
                // The adapter compares ignoring case against each entry, so a preset such as
                // "10:30" highlights that cell; a preset matching no slot highlights nothing.
                if (!Validators.isNullOrEmpty(selectedTimeSlot)){
                    adapter?.setSelectedTimeslot(selectedTimeSlot.toNonNullString())
                }
                if (adapter!=null){
                    adapter?.notifyDataSetChanged()
                }
            }else{
                timeSlotsString.add("Custom")
                adapter?.notifyDataSetChanged()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun initViews(view: View) {
        try {
            var rvTimeSlot = view.findViewById<RecyclerView>(R.id.rvTimeSlots)
            tvSelectedTime = view.findViewById(R.id.tvSelectedTime)
            btnConfirm = view.findViewById(R.id.btnConfirm)
            btnCancel = view.findViewById(R.id.btnCancel)
            // The adapter records the tapped text as its own selection before calling this
            // listener, so the notify call below redraws the highlight on the tapped cell.
            adapter = TimeslotsSelectionAdapter(timeSlotsString,
                object : RecyclerViewItemClickListener {
                    override fun onItemClick(position: Int, data: Any?) {
                        try {
                            adapter?.notifyDataSetChanged()
                            // Any cell but the last is a fixed slot; its text becomes the
                            // selection and the label shows, for example, "10:30 selected".
                            if (position < timeSlotsString.size-1) { // last slot does not have any selected time slot
                                selectedTimeSlot = data as String
                                if (Validators.isNullOrEmpty(selectedTimeSlot)){
                                    tvSelectedTime?.visibility = View.GONE
                                }else{
                                    tvSelectedTime?.visibility = View.VISIBLE
                                    tvSelectedTime?.text = "$selectedTimeSlot selected"
                                }
                            }
                            if (position==timeSlotsString.size-1) { // last item of recycler.
                                // lets open a time picker to capture custom time
                                val mcurrentTime = Calendar.getInstance()
                                val hour = mcurrentTime[Calendar.HOUR_OF_DAY]
                                val minute = mcurrentTime[Calendar.MINUTE]
                                // Opens a 24-hour picker starting at the current time; the chosen
                                // time goes to timeSetListener.
                                val mTimePicker = TimePickerDialog(activity, R.style.MyTimePickerDialogTheme,
                                    timeSetListener, hour, minute, true)
                                mTimePicker.show()
                                // Handle the cancel event here
                                mTimePicker.setOnCancelListener {
                                    adapter?.setSelectedTimeslot(selectedTimeSlot.toNonNullString())
                                    timeSlotsString[timeSlotsString.size-1] = "Custom"
                                    adapter?.notifyDataSetChanged()
                                    if (Validators.isNullOrEmpty(selectedTimeSlot)){
                                        tvSelectedTime?.visibility = View.GONE
                                    }else{
                                        tvSelectedTime?.visibility = View.VISIBLE
                                        tvSelectedTime?.text = "$selectedTimeSlot selected"
                                    }
                                }
                            }
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                    }
            })
            rvTimeSlot.adapter= adapter
            rvTimeSlot.layoutManager = GridLayoutManager(activity, 2)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun setListeners() {
        try {
            btnCancel!!.setOnClickListener {
                if (dialogDismissListener!=null){
                    // Null tells the listener that no time was chosen.
                    dialogDismissListener?.onDialogDismiss(null)
                }
                dismiss()
            }
            btnConfirm!!.setOnClickListener {
                if (dialogDismissListener!=null){
                    // May pass an empty or null string when nothing valid was picked.
                    dialogDismissListener?.onDialogDismiss(selectedTimeSlot)
                }
                dismiss()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Held as a property so the picker created inside the click listener can refer to it. It
     * compares only hour and minute with the clock, on the same day. Example: at 14:30, 14:25 is
     * rejected, while 14:30 and 15:00 are accepted.
     */
    var timeSetListener =
        TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute -> // accept only times not earlier than now
            try {
                val current = Calendar.getInstance()
                val currentHour = current[Calendar.HOUR_OF_DAY]
                val currentMinute = current[Calendar.MINUTE]
                val isValidTime = if (hourOfDay == currentHour) {
                    minute >= currentMinute
                } else {
                    hourOfDay > currentHour
                }
                if (isValidTime) {
                    // Only the minute is zero-padded: 9 hours and 5 minutes give "9:05", while
                    // generated slots use "HH:mm", such as "09:05".
                    selectedTimeSlot = "$hourOfDay:" + if (minute < 10) "0$minute" else minute
                    // now change the time of last slot;
                    adapter?.setSelectedTimeslot(selectedTimeSlot.toNonNullString())
                    // The custom cell now shows the picked time, and because it equals the
                    // adapter's selection it is drawn highlighted.
                    timeSlotsString[timeSlotsString.size - 1] = selectedTimeSlot!!
                    adapter?.notifyDataSetChanged()
                } else {
                    // time lies in the past
                    selectedTimeSlot = ""
                    ToastUtils.makeToast(activity, "Invalid timeslot")
                    selectOldTimeSlot()
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }

    /**
     * After a rejected pick, selectedTimeSlot is already empty, so no cell matches and nothing is
     * highlighted; the last cell reads "Custom" again.
     */
    private fun selectOldTimeSlot() {
        try {
            adapter?.setSelectedTimeslot(selectedTimeSlot.toNonNullString())
            // setting back default slot
            timeSlotsString[timeSlotsString.size-1] = "Custom"
            adapter?.notifyDataSetChanged()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }


}
