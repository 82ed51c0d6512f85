package com.garrotra.mobilepos.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * An order, stored locally (table `Order`) and exchanged with the server as JSON under these
 * field names. _id is the local row id, id the server id. table, customer and the child lists are
 * carried in the JSON only; the database keeps them in their own tables.
 */
@Entity
data class Order(
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0,
    var id: String? = null,
    var unique_id: String = "",
    var display_order_id: String? = null,
    var order_status_id: String? = null,
    var order_status: String? = null,
    var order_type_id: String? = null,
    var order_type: String? = null,
    var table_id: String? = null,
    var table_number: String? = null,
    @Ignore
    var table: Table? = null,
    var no_guest: String? = null,
    var customer_id: String? = null,
    var _customer_id: Int = 0,
    var customer_name: String? = null,
    @Ignore
    var customer: Customer? = null,
    var sub_total: Float = 0f,
    var discount: Float = 0f,
    var gratuity: Float = 0f,
    var service_charge: Float = 0f,
    var delivery_charge: Float = 0f,
    var total: Float = 0f,
    var total_paid: Float = 0f,
    var due_amount: Float = 0f,
    var comment: String? = null,
    var delivery_collection_time_slot: String? = null,
    var delivery_date: String? = null,
    var device_id: String? = null,
    var updater_id: String? = null,
    var print_id: Int = 0,
    var archived: Boolean = false,
    var i_uploaded_on_server: Boolean = false,
    var created_at: String? = null,
    var updated_at: String? = null,
    @Ignore
    var order_items: ArrayList<OrderItem>? = null,
    @Ignore
    var order_splits: ArrayList<OrderSplit>? = null,
    @Ignore
    var order_payments: MutableList<OrderPayment>? = null
)
