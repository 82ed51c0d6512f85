/*
 * Lets the user change each ingredient of a cart line in place. Every control writes straight onto
 * the ProductIngredient. changed then rebinds that row and calls the matching listener, so the
 * editor reads the new state when it recomputes. Removal and added portions exclude each other:
 * checking Without disables plus and minus, and unchecking it drops the quantity to 0. Because the
 * objects are shared, the caller's list already holds every change when a listener fires.
 */
package com.garrotra.mobilepos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.data.model.ProductIngredient
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.RecyclerviewItemClickListener

/**
 * The ingredients of the cart line being edited. Plus and minus set how many extra portions are
 * added (quantity, up to max_quantity when it is set) at added_price; "Without" takes the
 * ingredient off (alreadyRemoved, quantity 1) at removed_price. An ingredient left at quantity 0
 * is not saved. The shared ProductIngredient objects are changed in place, as the editor reads
 * them. onQuantityClick hears (position, ingredient) after plus or minus, onWithoutClick after
 * "Without".
 */
class ProductIngredientsAdapter(
    private val items: ArrayList<ProductIngredient>,
    private val onQuantityClick: RecyclerviewItemClickListener,
    private val onWithoutClick: RecyclerviewItemClickListener
) : RecyclerView.Adapter<ProductIngredientsAdapter.IngredientViewHolder>() {

    class IngredientViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvIngredientName: TextView = itemView.findViewById(R.id.tvIngredientName)
        val tvIngredientPrice: TextView = itemView.findViewById(R.id.tvIngredientPrice)
        val cbWithout: CheckBox = itemView.findViewById(R.id.cbWithout)
        val ivIngredientMinus: ImageView = itemView.findViewById(R.id.ivIngredientMinus)
        val tvIngredientQty: TextView = itemView.findViewById(R.id.tvIngredientQty)
        val ivIngredientPlus: ImageView = itemView.findViewById(R.id.ivIngredientPlus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IngredientViewHolder =
        IngredientViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_product_ingredient, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: IngredientViewHolder, position: Int) {
        val ingredient = items[position]
        holder.tvIngredientName.text = ingredient.ingredient_name
        // The sign and price follow alreadyRemoved. A removed ingredient shows minus
        // removed_price, and any other shows plus added_price, even at quantity 0.
        holder.tvIngredientPrice.text = if (ingredient.alreadyRemoved) {
            "-${MyApp.currencySymbol}${MyApp.df.format(ingredient.removed_price)}"
        } else {
            "+${MyApp.currencySymbol}${MyApp.df.format(ingredient.added_price)}"
        }
        holder.tvIngredientQty.text = ingredient.quantity.toString()
        // The holder may be recycled from another row, so its old listener is cleared before
        // isChecked is set. Otherwise binding would fire the old listener and change the earlier
        // row's ingredient.
        holder.cbWithout.setOnCheckedChangeListener(null)
        holder.cbWithout.isChecked = ingredient.alreadyRemoved
        // A removed ingredient has no portions to count.
        holder.ivIngredientMinus.isEnabled = !ingredient.alreadyRemoved
        // A disabled view does not pass taps to its click listener, so the listeners below cannot
        // fire while the ingredient is removed.
        holder.ivIngredientPlus.isEnabled = !ingredient.alreadyRemoved

        holder.cbWithout.setOnCheckedChangeListener { _, isChecked ->
            ingredient.alreadyRemoved = isChecked
            // Checking counts the removal as a quantity of 1. Unchecking resets the quantity to 0,
            // which also drops any portions added earlier.
            ingredient.quantity = if (isChecked) 1 else 0
            changed(holder, ingredient, onWithoutClick)
        }
        holder.ivIngredientPlus.setOnClickListener {
            // A max_quantity of 0 or less means there is no cap. With a max of 3, a tap at
            // quantity 3 does nothing and no listener fires.
            if (ingredient.max_quantity <= 0 || ingredient.quantity < ingredient.max_quantity) {
                ingredient.quantity += 1
                changed(holder, ingredient, onQuantityClick)
            }
        }
        holder.ivIngredientMinus.setOnClickListener {
            // The count stops at 0, so this button never makes the quantity negative.
            if (ingredient.quantity > 0) {
                ingredient.quantity -= 1
                changed(holder, ingredient, onQuantityClick)
            }
        }
    }

    private fun changed(holder: IngredientViewHolder, ingredient: ProductIngredient, listener: RecyclerviewItemClickListener) {
        // The position is NO_POSITION while the row is being removed or before layout catches up.
        // In that case neither the rebind nor the listener runs, although the ingredient has
        // already been changed.
        val pos = holder.bindingAdapterPosition
        if (pos == RecyclerView.NO_POSITION) return
        notifyItemChanged(pos)
        listener.onItemClick(pos, ingredient)
    }
}
