/*
 * Renders addon groups as expandable rows whose children are check boxes built at bind time, and
 * turns taps on them into selection state on the shared ProductAddon and Addon objects. Every tap
 * goes through chooseAddon or chooseSubAddon. These keep selected, quantity, the group's
 * selectedQuantity and selectedOrderItemAddon in step, then refresh rebinds the group and calls
 * onAddonClick. setPrices computes prices for the order type whenever the whole data set is
 * reported changed.
 */
package com.garrotra.mobilepos.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.Addon
import com.garrotra.mobilepos.data.model.OrderItemAddon
import com.garrotra.mobilepos.data.model.ProductAddon
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.RecyclerviewItemClickListener
import com.garrotra.mobilepos.utils.ToastUtils

/**
 * The addon groups of the cart line being edited. A group row shows its name and limits and, when
 * expanded, a check box per addon; a chosen addon lists its own sub-addons below it. Choices are
 * written onto the shared ProductAddon objects, which the editor validates and saves:
 * selectedQuantity counts the chosen addons of the group (sub-addons do not count towards the
 * group's min and max), selectedOrderItemAddon holds one row per chosen addon or sub-addon, and
 * each Addon keeps selected and quantity. Prices follow the order type (selected_price).
 * onAddonClick hears (group position, addon) after a choice, onGroupClick (position, group) after
 * a group is opened or closed.
 */
class ProductsAddonAdapter(
    private val context: Context,
    private val items: ArrayList<ProductAddon>,
    private val orderTypeId: String,
    private val onAddonClick: RecyclerviewItemClickListener,
    private val onGroupClick: RecyclerviewItemClickListener
) : RecyclerView.Adapter<ProductsAddonAdapter.GroupViewHolder>() {

    /** A group shown open besides those marked expended, e.g. one that failed validation. */
    var expandedPosition: Int = -1
    /**
     * Supplies the price calculation for the order type and the logged-in user that is stamped on
     * each chosen row.
     */
    private val myApp = MyApp.ourInstance

    init {
        // The list is filled after the adapter is built, so the prices are set on every reload.
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // onChanged fires only on notifyDataSetChanged. Per-item notifications do not
            // recompute prices, so a list refill must be announced with a full notify for
            // selected_price to be current.
            override fun onChanged() {
                items.forEach { setPrices(it.addon) }
            }
        })
    }

    private fun setPrices(addon: Addon?) {
        if (addon == null) return
        addon.selected_price = myApp.calculatedAddonPrice(orderTypeId, addon)
        // Recurses, so sub-addons at any depth get a price too.
        addon.children?.forEach { setPrices(it) }
    }

    class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llAddonHeader: LinearLayout = itemView.findViewById(R.id.llAddonHeader)
        val tvAddonName: TextView = itemView.findViewById(R.id.tvAddonName)
        val tvAddonLimit: TextView = itemView.findViewById(R.id.tvAddonLimit)
        val llAddonChildren: LinearLayout = itemView.findViewById(R.id.llAddonChildren)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder =
        GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.item_product_addon, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val group = items[position]
        holder.tvAddonName.text = group.addon?.name
        holder.tvAddonLimit.text = when {
            // For example, min 1, max 2 and one chosen shows "Required: 1 to 2 (1 chosen)". A min
            // of 0 reads as optional.
            group.min_quantity > 0 -> "Required: ${group.min_quantity} to ${group.max_quantity} (${group.selectedQuantity} chosen)"
            else -> "Optional: up to ${group.max_quantity} (${group.selectedQuantity} chosen)"
        }
        val expanded = group.expended || position == expandedPosition
        // Child rows are rebuilt on every bind. Without clearing, a recycled holder would keep the
        // check boxes of the group it showed before.
        holder.llAddonChildren.removeAllViews()
        holder.llAddonChildren.visibility = if (expanded) View.VISIBLE else View.GONE
        if (expanded) {
            group.addon?.children?.forEach { addon ->
                holder.llAddonChildren.addView(addonRow(addon, 0) { chooseAddon(holder, group, addon) })
                // Sub-addons appear only under a chosen addon, so unchecking the addon hides them
                // on the next bind.
                if (addon.selected) {
                    addon.children?.forEach { subAddon ->
                        holder.llAddonChildren.addView(addonRow(subAddon, 1) { chooseSubAddon(holder, group, subAddon) })
                    }
                }
            }
        }
        holder.llAddonHeader.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // Toggles from what is shown, not from expended. A group that is open only through
            // expandedPosition gets expended false and expandedPosition cleared, so one tap closes
            // it.
            group.expended = !expanded
            if (!group.expended && expandedPosition == pos) expandedPosition = -1
            notifyItemChanged(pos)
            onGroupClick.onItemClick(pos, group)
        }
    }

    private fun addonRow(addon: Addon, level: Int, onClick: () -> Unit): CheckBox {
        val checkBox = CheckBox(context)
        // The price suffix appears only above zero, so a free addon shows just its name.
        val price = if (addon.selected_price > 0) "  +${MyApp.currencySymbol}${MyApp.df.format(addon.selected_price)}" else ""
        checkBox.text = "${addon.name ?: ""}$price"
        checkBox.isChecked = addon.selected
        // Each level adds 48 pixels of left padding, so sub-addons sit indented under their
        // parent.
        checkBox.setPadding(checkBox.paddingLeft + level * 48, checkBox.paddingTop, checkBox.paddingRight, checkBox.paddingBottom)
        checkBox.setOnClickListener { onClick() }
        return checkBox
    }

    /**
     * A group that allows one addon swaps the choice; otherwise an addon is added until the
     * group's max is reached, and a second tap takes it (and its sub-addons) off again.
     */
    private fun chooseAddon(holder: GroupViewHolder, group: ProductAddon, addon: Addon) {
        if (addon.selected) {
            unselect(group, addon)
        } else {
            if (group.max_quantity == 1) {
                // With a max of 1, the current choice is dropped first. That brings
                // selectedQuantity to 0, so the check below lets the new choice in, and the group
                // swaps.
                group.addon?.children?.filter { it.selected }?.forEach { unselect(group, it) }
            }
            // For example, with a max of 2 and two chosen, a third tap only shows a toast. refresh
            // below still rebinds and reports the untouched addon.
            if (group.selectedQuantity >= group.max_quantity) {
                ToastUtils.makeToast(context, "You can choose up to ${group.max_quantity} for ${group.addon?.name ?: "this option"}")
            } else {
                addon.selected = true
                addon.quantity = 1
                // Adds the addon's quantity, which was just set to 1.
                group.selectedQuantity += addon.quantity
                group.selectedOrderItemAddon.add(orderItemAddon(addon))
            }
        }
        refresh(holder, addon)
    }

    /**
     * Sub-addons toggle freely. No limit is checked and selectedQuantity never changes, so they do
     * not count towards the group's min or max.
     */
    private fun chooseSubAddon(holder: GroupViewHolder, group: ProductAddon, subAddon: Addon) {
        if (subAddon.selected) {
            subAddon.selected = false
            subAddon.quantity = 0
            // Rows are removed by addon_id, so every row for that sub-addon goes, not just one.
            group.selectedOrderItemAddon.removeAll { it.addon_id == subAddon.id }
        } else {
            subAddon.selected = true
            subAddon.quantity = 1
            group.selectedOrderItemAddon.add(orderItemAddon(subAddon))
        }
        refresh(holder, subAddon)
    }

    private fun unselect(group: ProductAddon, addon: Addon) {
        // Takes away at least 1 and never goes below 0. An addon at quantity 0 still frees one
        // slot, and a count already at 0 stays there.
        group.selectedQuantity = (group.selectedQuantity - addon.quantity.coerceAtLeast(1)).coerceAtLeast(0)
        addon.selected = false
        addon.quantity = 0
        group.selectedOrderItemAddon.removeAll { it.addon_id == addon.id }
        // Chosen sub-addons go with their parent, so no saved row stays behind for a sub-addon
        // whose parent is off.
        addon.children?.filter { it.selected }?.forEach { subAddon ->
            subAddon.selected = false
            subAddon.quantity = 0
            group.selectedOrderItemAddon.removeAll { it.addon_id == subAddon.id }
        }
    }

    /**
     * Built at the moment an addon is chosen, so price and total keep that moment's price and
     * quantity. With quantity 1, the total equals the price.
     */
    private fun orderItemAddon(addon: Addon) = OrderItemAddon().also {
        it.addon_id = addon.id
        it.addon_name = addon.name
        it.price = addon.selected_price
        it.quantity = addon.quantity
        it.total = it.price * it.quantity
        // Null when there is no logged-in user or it has no id.
        it.updater_id = myApp.myPreferences.getLoggedInUser()?.id
    }

    private fun refresh(holder: GroupViewHolder, addon: Addon) {
        val pos = holder.bindingAdapterPosition
        // Skipped while the holder has no position. The change stays on the objects, but no rebind
        // or listener call happens.
        if (pos == RecyclerView.NO_POSITION) return
        notifyItemChanged(pos)
        onAddonClick.onItemClick(pos, addon)
    }
}
