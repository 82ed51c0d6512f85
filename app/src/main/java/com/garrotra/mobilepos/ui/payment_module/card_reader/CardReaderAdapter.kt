/*
 * Shows a single-choice list of card readers as radio-button rows, where each element is either a
 * BusinessCardReader or a Stripe Terminal Reader. The choice is held as one string, selectedId.
 * onBindViewHolder compares that string case-insensitively with each row's key, so the checked
 * state survives view recycling. A row click stores that row's key, redraws the list and hands the
 * position and object to the optional listener. updateReaders replaces the whole list and redraws
 * it.
 */
package com.garrotra.mobilepos.ui.payment_module.card_reader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.stripe.stripeterminal.external.models.Reader
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.model.BusinessCardReader
import com.garrotra.mobilepos.utils.RecyclerviewItemClickListener

class CardReaderAdapter(
    private var cardReaderObjects: List<Any>,
    private val recyclerViewItemClickListener: RecyclerviewItemClickListener?
) : RecyclerView.Adapter<CardReaderAdapter.ItemViewHolder>() {

    /**
     * Radio button of the row clicked last. It is unchecked on the next click so only the new row
     * shows as checked until the redraw rebinds every row.
     */
    private var checkedRadioButton: RadioButton? = null
    /**
     * Key of the chosen reader: a BusinessCardReader id, or a Reader id falling back to its serial
     * number. Null or a value matching no row leaves every row unchecked.
     */
    var selectedId: String? = ""

    fun updateReaders(readers: List<Any>) {
        cardReaderObjects = readers
        this@CardReaderAdapter.notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val rbItem: RadioButton = itemView.findViewById(R.id.rbItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cardreader, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Any exception during binding is printed and swallowed, so that row keeps whatever its
        // recycled views last showed.
        try {
            // Rows holding any other type get neither text nor a click listener from this method.
            if (cardReaderObjects[position] is BusinessCardReader) {
                val reader = cardReaderObjects[position] as BusinessCardReader?

                holder.rbItem.isChecked =
                    selectedId != null && selectedId.equals(reader!!.id, ignoreCase = true)
                holder.tvName.text = reader!!.name

                holder.itemView.setOnClickListener {
                    selectedId = reader.id

                    this@CardReaderAdapter.notifyDataSetChanged()

                    if (checkedRadioButton != null) {
                        checkedRadioButton!!.isChecked = false
                    }
                    checkedRadioButton = holder.rbItem
                    holder.rbItem.isChecked = true

                    recyclerViewItemClickListener?.onItemClick(position, reader)
                }
            }

            if (cardReaderObjects[position] is Reader) {
                val reader: Reader? = cardReaderObjects[position] as Reader?

                if (reader!!.id != null) {
                    holder.rbItem.isChecked =
                        selectedId != null && selectedId.equals(reader.id, ignoreCase = true)
                } else {
                    holder.rbItem.isChecked =
                        selectedId != null && selectedId.equals(
                            reader.serialNumber,
                            ignoreCase = true
                        )
                }

                // Readers without a label are listed by their serial number.
                if (reader.label == null) {
                    holder.tvName.text = reader.serialNumber
                } else {
                    holder.tvName.text = reader.label
                }

                holder.itemView.setOnClickListener {
                    // Stores the same key the bind step compares against, so this row stays
                    // checked after notifyDataSetChanged rebinds it.
                    selectedId = if (reader.id != null) {
                        reader.id
                    } else {
                        reader.serialNumber
                    }

                    if (checkedRadioButton != null) {
                        checkedRadioButton!!.isChecked = false
                    }

                    checkedRadioButton = holder.rbItem
                    holder.rbItem.isChecked = true

                    this@CardReaderAdapter.notifyDataSetChanged()

                    recyclerViewItemClickListener?.onItemClick(position, reader)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return this@CardReaderAdapter.cardReaderObjects.size
    }
}
