package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * One cart line of an order. _order_id and _order_split_id link it to the local rows, order_id and
 * order_split_id to the server ones. Its addons and ingredients travel with it in the JSON and are
 * stored in their own tables.
 */
@Entity
data class OrderItem(
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0,
    var id: String? = null,
    var _order_id: Int = 0,
    var order_id: String? = null,
    var _order_split_id: Int = 0,
    var order_split_id: String? = null,
    var item_unique_id: String? = null,
    var product_id: String? = null,
    var product_name: String? = null,
    var product_short_name: String? = null,
    var block_id: String? = null,
    var block_name: String? = null,
    var price: Float = 0f,
    var delivery_price: Float = 0f,
    var takeaway_price: Float = 0f,
    var waiting_price: Float = 0f,
    var web_price: Float = 0f,
    var quantity: Int = 0,
    var sent_to_kitchen_quantity: Int = 0,
    var sent_to_kitchen_quantity_for_local_use: Int = 0,
    var sub_total: Float = 0f,
    var addons_price: Float = 0f,
    var ingredients_price: Float = 0f,
    var instruction_price: Float = 0f,
    var total: Float = 0f,
    var special_instruction: String? = null,
    var misc: Boolean = false,
    var i_delete: Boolean = false,
    var updater_id: String? = null,
    @Ignore
    var order_item_addons: ArrayList<OrderItemAddon>? = arrayListOf(),
    @Ignore
    var order_item_ingredients: ArrayList<OrderItemIngredient>? = arrayListOf()
)
