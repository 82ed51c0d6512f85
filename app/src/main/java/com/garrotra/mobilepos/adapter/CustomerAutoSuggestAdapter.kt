/*
 * Feeds an auto-complete field from the caller's customer list. The Filter builds a match list off
 * the UI thread, and publishResults copies it into suggestions on the UI thread. The count, items
 * and views are all read from suggestions rather than from ArrayAdapter's own storage. When the
 * user picks a suggestion, convertResultToString turns it into the field's text.
 */
package com.garrotra.mobilepos.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.Customer

/**
 * Suggestions for a customer name field: the stored customers whose name or mobile contains the
 * typed text. The suggested items are the caller's own Customer objects, and picking one writes
 * its name into the field.
 */
class CustomerAutoSuggestAdapter(
    private val activity: Activity,
    private val customers: ArrayList<Customer>
) : ArrayAdapter<Customer>(activity, R.layout.item_customer_suggestion) {

    /**
     * What the dropdown shows. It is replaced on every publish and is empty until the first filter
     * runs.
     */
    private val suggestions = ArrayList<Customer>()

    override fun getCount(): Int = suggestions.size

    override fun getItem(position: Int): Customer = suggestions[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity)
            .inflate(R.layout.item_customer_suggestion, parent, false)
        val customer = suggestions[position]
        view.findViewById<TextView>(R.id.tvCustomerName).text = customer.name
        view.findViewById<TextView>(R.id.tvCustomerMobile).text = customer.mobile
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // The text is trimmed and lowercased, so " Ann " searches for "ann", which matches the
            // name "Joanne". A null or blank entry gives no suggestions at all.
            val text = constraint?.toString()?.trim()?.lowercase() ?: ""
            val found = if (text.isEmpty()) ArrayList() else customers.filter {
                (it.name ?: "").lowercase().contains(text) || (it.mobile ?: "").contains(text)
            }
            return FilterResults().apply {
                values = found
                count = found.size
            }
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // The old suggestions are cleared first, so a result that is null or of the wrong type
            // leaves the list empty.
            suggestions.clear()
            @Suppress("UNCHECKED_CAST")
            (results?.values as? List<Customer>)?.let { suggestions.addAll(it) }
            // An empty result invalidates the adapter instead of only reporting a change.
            if (suggestions.isEmpty()) notifyDataSetInvalidated() else notifyDataSetChanged()
        }

        // A customer with no name puts an empty string in the field.
        override fun convertResultToString(resultValue: Any?): CharSequence =
            (resultValue as? Customer)?.name ?: ""
    }
}
