/*
 * Room fills this when a query returns order item rows: the item's columns are embedded, and the
 * addon and ingredient rows whose _order_item_id equals the item's _id are loaded into the two
 * lists.
 */
package com.garrotra.mobilepos.data.relations

import androidx.room.Embedded
import androidx.room.Relation
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderItemAddon
import com.garrotra.mobilepos.data.model.OrderItemIngredient

/** An order item row with its addon and ingredient rows. */
class OrderItemWithAddonsIngredients {
    @Embedded
    var orderItem: OrderItem? = null

    @Relation(parentColumn = "_id", entityColumn = "_order_item_id")
    var orderItemAddons: List<OrderItemAddon>? = null

    @Relation(parentColumn = "_id", entityColumn = "_order_item_id")
    var orderItemIngredients: List<OrderItemIngredient>? = null
}
