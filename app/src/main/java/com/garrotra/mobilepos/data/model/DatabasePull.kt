package com.garrotra.mobilepos.data.model

/** The business's catalogue, floors, tables and table statuses, as the database pull sends them. */
data class DatabasePull(
    var categories: List<Category>? = null,
    var products: List<Product>? = null,
    var addons: List<Addon>? = null,
    var product_addons: List<ProductAddon>? = null,
    var product_ingredients: List<ProductIngredient>? = null,
    var floors: List<Floor>? = null,
    var tables: List<Table>? = null,
    var table_statuses: List<TableStatus>? = null,
    var payment_methods: List<PaymentMethod>? = null
)
