/*
 * Room fills this when a query returns order rows: payments and items are matched by their
 * _order_id against the order's _id. Each item is loaded as OrderItemWithAddonsIngredients, which
 * fetches its own child rows.
 */
package com.garrotra.mobilepos.data.relations

import androidx.room.Embedded
import androidx.room.Relation
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderPayment

/** An order row with its payments and its items (each with its addons and ingredients). */
class OrderWithItems {
    @Embedded
    var order: Order? = null

    @Relation(parentColumn = "_id", entityColumn = "_order_id")
    var orderPayments: List<OrderPayment>? = null

    /**
     * entity names the table to query, because the list's element type is a relation class rather
     * than an entity.
     */
    @Relation(parentColumn = "_id", entityColumn = "_order_id", entity = OrderItem::class)
    var orderItems: List<OrderItemWithAddonsIngredients>? = null
}
