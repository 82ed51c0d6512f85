/*
 * Declares the Room database behind the till: orders with their items, addons, ingredients,
 * payments and splits, and the catalogue, floors, tables, settings, users and bookings. Every
 * table is reached through a generated DAO getter. deleteOrderItems spans three DAOs and clears
 * the child rows before each item row. The companion's migrations let a database at versions 1 to
 * 4 open at version 5.
 */
package com.garrotra.mobilepos.data.dao

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.garrotra.mobilepos.data.model.Addon
import com.garrotra.mobilepos.data.model.Category
import com.garrotra.mobilepos.data.model.Customer
import com.garrotra.mobilepos.data.model.Floor
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.OrderItem
import com.garrotra.mobilepos.data.model.OrderItemAddon
import com.garrotra.mobilepos.data.model.OrderItemIngredient
import com.garrotra.mobilepos.data.model.OrderPayment
import com.garrotra.mobilepos.data.model.OrderSplit
import com.garrotra.mobilepos.data.model.PaymentMethod
import com.garrotra.mobilepos.data.model.Product
import com.garrotra.mobilepos.data.model.ProductAddon
import com.garrotra.mobilepos.data.model.ProductIngredient
import com.garrotra.mobilepos.data.model.Reservation
import com.garrotra.mobilepos.data.model.Table
import com.garrotra.mobilepos.data.model.TableStatus
import com.garrotra.mobilepos.model.OrderExternalPayment
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.model.User

/** The till's local database ("epos_mobile_database", opened in MyApp). */
@Database(
    entities = [
        Order::class, OrderItem::class, OrderItemAddon::class, OrderItemIngredient::class,
        OrderPayment::class, OrderSplit::class, Customer::class, Table::class, TableStatus::class,
        Floor::class, SiteSetting::class, User::class, Category::class, Product::class,
        Addon::class, ProductAddon::class, ProductIngredient::class, PaymentMethod::class,
        Reservation::class, OrderExternalPayment::class
    ],
    version = 5,
    exportSchema = false
)
/**
 * Room generates the concrete subclass, and each getter returns a DAO bound to this database
 * instance.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun orderDao(): OrderDao
    abstract fun orderItemDao(): OrderItemDao
    abstract fun orderItemAddonDao(): OrderItemAddonDao
    abstract fun orderItemIngredientDao(): OrderItemIngredientDao
    abstract fun orderPaymentDao(): OrderPaymentDao
    abstract fun orderSplitDao(): OrderSplitDao
    abstract fun customerDao(): CustomerDao
    abstract fun tableDao(): TableDao
    abstract fun floorDao(): FloorDao
    abstract fun tableStatusDao(): TableStatusDao
    abstract fun siteSettingDao(): SiteSettingDao
    abstract fun userDao(): UserDao
    abstract fun categoryDao(): CategoryDao
    abstract fun productDao(): ProductDao
    abstract fun addonDao(): AddonDao
    abstract fun productAddonDao(): ProductAddonDao
    abstract fun productIngredientDao(): ProductIngredientDao
    abstract fun paymentMethodDao(): PaymentMethodDao
    abstract fun reservationDao(): ReservationDao
    abstract fun reportDao(): ReportDao
    abstract fun orderExternalPaymentDao(): OrderExternalPaymentDao

    /** Deletes an order's items with their addons and ingredients (rows keyed by the item's _id). */
    fun deleteOrderItems(orderId: Int) {
        // Nothing happens when the order is missing or has no items, and item wrappers without an
        // item row are skipped.
        orderDao().orderWithItems(orderId)?.orderItems?.forEach { it.orderItem?.let { item ->
            orderItemAddonDao().deleteAll(item._id)
            orderItemIngredientDao().deleteAll(item._id)
            orderItemDao().delete(item)
        } }
    }

    companion object {
        // Nothing records what changed between schema versions 1 and 5, so each step leaves
        // the tables as they are.
        @JvmField
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            // Registering this step lets Room open a version 1 file rather than fail for lack of a
            // path to version 2.
            override fun migrate(db: SupportSQLiteDatabase) {}
        }

        @JvmField
        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            // The same empty step, from version 2 to version 3.
            override fun migrate(db: SupportSQLiteDatabase) {}
        }

        @JvmField
        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {}
        }

        @JvmField
        val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {}
        }
    }
}
