/*
 * Binds a mixed list of status headers and restaurant orders to a RecyclerView, draws each order
 * as a colored card with an action chip, and answers the sticky-header lookups that
 * StickHeaderItemDecoration asks for. getItemViewType tells the two kinds apart by runtime type
 * and returns a layout resource id. onCreateViewHolder inflates that id directly, and
 * onBindViewHolder and isHeader compare against it. For an order, binding first works out dine-in,
 * pre-order, paid and delayed flags from the order's fields, the logged-in restaurant and the
 * current time. It then uses those flags to pick the chip label, the card and chip colors and the
 * text of each line. Taps on the card, view link, print icon, chip and RTC chip go to the
 * listeners given to the constructor, along with the bound position and order.
 */
package com.garrotra.mobilepos.ui.online_order

import android.content.res.ColorStateList
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.garrotra.mobilepos.R
import com.garrotra.mobilepos.model.OrderStatusIndicatorHeader
import com.garrotra.mobilepos.model.RestaurantOrder
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.DEL_TIMEFORMAT
import com.garrotra.mobilepos.utils.StickHeaderItemDecoration
import com.garrotra.mobilepos.utils.Validators
import com.garrotra.mobilepos.utils.toNonNullString

class OrdersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>,
    StickHeaderItemDecoration.StickyHeaderInterface {
    /**
     * Holds both OrderStatusIndicatorHeader and RestaurantOrder items in display order. Each
     * header is followed by the orders it labels, which is the layout getHeaderPositionForItem
     * walks back through. The adapter keeps the caller's list rather than a copy, so changes made
     * by the caller show up at the next bind.
     */
    private val ordersList: ArrayList<Any>
    /**
     * Receives taps on the action chip; it is the only listener both constructors set.
     */
    private val itemViewClickListener: RecyclerItemViewClickListener?
    override fun getItemViewType(position: Int): Int {
        return if (ordersList[position] is RestaurantOrder) R.layout.item_order_list else R.layout.item_orders_status_indicator
    }

    /**
     * Receives taps on both the card and the underlined view link, so the two act as a single
     * action.
     */
    private var viewClickListener: RecyclerItemViewClickListener? = null
    private var printClickListener: RecyclerItemViewClickListener? = null
    private var rtcClicked: RecyclerItemViewClickListener? = null

    /**
     * Full constructor, used where the row also needs view, print and RTC actions.
     */
    constructor(
        ordersList: ArrayList<Any>,
        itemViewClickListener: RecyclerItemViewClickListener?,
        viewClickListener: RecyclerItemViewClickListener?,
        printClickListener: RecyclerItemViewClickListener?,
        rtcClicked: RecyclerItemViewClickListener?
    ) : super() {
        this.ordersList = ordersList
        this.itemViewClickListener = itemViewClickListener
        this.viewClickListener = viewClickListener
        this.printClickListener = printClickListener
        this.rtcClicked = rtcClicked
    }

    /**
     * Short constructor: the view, print and RTC listeners stay null, so taps on those views are
     * ignored and only the chip reports clicks.
     */
    constructor(
        ordersList: ArrayList<Any>,
        itemViewClickListener: RecyclerItemViewClickListener?
    ) : super() {
        this.ordersList = ordersList
        this.itemViewClickListener = itemViewClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is a layout resource id here, which is why it can be passed straight to
        // inflate.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return if (viewType == R.layout.item_order_list) {
            OrdersAdapter.OrderViewHolder(view)
        } else OrdersAdapter.OrderStatusHeaderViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch re-checks the view type so the holder cast matches the layout created for
        // this position.
        if (getItemViewType(position) == R.layout.item_orders_status_indicator) {
            val viewHolder = holder as OrderStatusHeaderViewHolder
            val order: OrderStatusIndicatorHeader = ordersList[position] as OrderStatusIndicatorHeader

            viewHolder.tvTitle.setText(order.title)
        }
        if (getItemViewType(position) == R.layout.item_order_list) {
            val viewHolder = holder as OrderViewHolder
            val context = viewHolder.tvAddress.context

            val order: RestaurantOrder = ordersList[position] as RestaurantOrder
            // Orders without an order type are dine-in orders
            val isDineIn = Validators.isNullOrEmpty(order.order_type)
            val isPreOrder: Boolean
            // Pre-order status is only looked up for takeaway or delivery orders that carry a
            // delivery_date; dine-in orders are never pre-orders.
            isPreOrder =
                if (!isDineIn && order.delivery_date != null) {
                    CommonFunctions.isPreOrderNew(order.delivery_date, order.status)
                } else {
                    false
                }
            // Only a payment_status of "p" in any case counts as paid; null or any other value
            // shows Unpaid.
            val paidStr = if (order.payment_status.equals("p", ignoreCase = true)) {
                "Paid"
            } else {
                "Unpaid"
            }
            // isDelayed stays false unless the order is an accepted, waiting or driver-accepted
            // takeaway or delivery order whose preparation time has passed.
            var isDelayed = false
            // "View" is kept as the chip label for statuses the chain below does not handle,
            // including a null status.
            var btnStr = "View"

            // Rows are recycled, so the RTC chip is hidden on every bind and shown again only for
            // pickup orders that qualify below.
            viewHolder.chipRtc.visibility = View.GONE

            if (!order.status.equals("pending", ignoreCase = true)) {
                if (order.status.equals("delivered", ignoreCase = true)) {
                    btnStr = if (isDineIn) {
                        "Served"
                    } else if (order.order_type.equals("delivery", ignoreCase = true)) {
                        "Delivered"
                    } else {
                        "Picked up"
                    }
                } else if (order.status.equals("accepted", ignoreCase = true) ||
                    order.status.equals("waiting", ignoreCase = true) ||
                    order.status.equals("driver accepted", ignoreCase = true)
                ) {

                    if (isDineIn) {
                        btnStr = "Ready to serve"
                    } else {
                        btnStr = if (order.order_type.equals("delivery", ignoreCase = true)) {
                            "Mark as delivered"
                        } else {
                            // RTC is a setting of the logged-in restaurant, not of the order; the
                            // chip appears only when that setting equals "yes" in any case.
                            val restaurant = MyApp.ourInstance.myPreferences.loggedInRestaurant
                            if (restaurant?.rtc.equals("yes", ignoreCase = true)) {
                                viewHolder.chipRtc.visibility = View.VISIBLE
                            }
                            "Mark as picked up"
                        }

                        // Delayed when the confirmed preparation time is already past
                        val orderTime =
                            CommonFunctions.convertStringDateToDate(order.preparation, "hh:mm a")
                        // Both sides are parsed with the same "hh:mm a" pattern, so only clock
                        // times are compared. For example, a preparation time of 07:30 PM against
                        // a current time of 07:45 PM sets isDelayed.
                        val currentTime = CommonFunctions.convertStringDateToDate(
                            CommonFunctions.getCurrentTimeFormatted("hh:mm a"),
                            "hh:mm a"
                        )
                        isDelayed = orderTime.time < currentTime.time
                    }
                } else if (order.status.equals("failed", ignoreCase = true)) {
                    btnStr = "Rejected"
                }
            }
            // Pending orders get a colored card: orange for pre-orders, green otherwise. Every
            // other status gets a delay color or dark gray.
            if (order.status.equals("pending", ignoreCase = true)) {
                if (isPreOrder) {
                    viewHolder.cvOrder.setCardBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.orders_card_bg_orange
                        )
                    )
                } else {
                    viewHolder.cvOrder.setCardBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.orders_card_bg_green
                        )
                    )
                }

                // Text is reset to white on every bind so a recycled row does not keep colors from
                // an earlier order.
                viewHolder.tvOrderStatus.setTextColor(ContextCompat.getColor(context, R.color.white))
                viewHolder.tvCustomerName.setTextColor(ContextCompat.getColor(context, R.color.white))
                viewHolder.tvAddress.setTextColor(ContextCompat.getColor(context, R.color.white))
                viewHolder.tvTime.setTextColor(ContextCompat.getColor(context, R.color.white))
                viewHolder.tvPreparationTime.setTextColor(
                    ContextCompat.getColor(context, R.color.white)
                )
                viewHolder.tvOrderId.setTextColor(ContextCompat.getColor(context, R.color.white))
                // The view link is kept in the layout but hidden for pending orders; the card
                // itself still forwards taps to viewClickListener.
                viewHolder.tvView.visibility = View.INVISIBLE
                viewHolder.ivPrint.imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white))
            } else {
                // Delayed and on-time non-pending cards differ only in background color; both use
                // white text and a white print tint.
                if (isDelayed) {
                    viewHolder.cvOrder.setCardBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.orders_card_bg_delay
                        )
                    )
                    viewHolder.tvOrderStatus.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.white
                        )
                    )
                    viewHolder.tvCustomerName.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.white
                        )
                    )
                    viewHolder.tvAddress.setTextColor(ContextCompat.getColor(context, R.color.white))
                    viewHolder.tvTime.setTextColor(ContextCompat.getColor(context, R.color.white))
                    viewHolder.tvPreparationTime.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.white
                        )
                    )
                    viewHolder.tvView.setTextColor(ContextCompat.getColor(context, R.color.white))
                    viewHolder.tvOrderId.setTextColor(ContextCompat.getColor(context, R.color.white))
                    viewHolder.ivPrint.imageTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white))
                } else {
                    viewHolder.cvOrder.setCardBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.dark_gray
                        )
                    )
                    viewHolder.tvOrderStatus.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.white
                        )
                    )
                    viewHolder.tvCustomerName.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.white
                        )
                    )
                    viewHolder.tvAddress.setTextColor(ContextCompat.getColor(context, R.color.white))
                    viewHolder.tvTime.setTextColor(ContextCompat.getColor(context, R.color.white))
                    viewHolder.tvPreparationTime.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.white
                        )
                    )
                    viewHolder.tvView.setTextColor(ContextCompat.getColor(context, R.color.white))
                    viewHolder.tvOrderId.setTextColor(ContextCompat.getColor(context, R.color.white))
                    viewHolder.ivPrint.imageTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white))
                }

                // Setting paintFlags to only the underline flag replaces any other paint flags the
                // TextView had.
                viewHolder.tvView.paintFlags = Paint.UNDERLINE_TEXT_FLAG
                viewHolder.tvView.visibility = View.VISIBLE
            }
            // Printing is offered only once an order has left the pending state.
            if (order.status.equals("pending", ignoreCase = true)) {
                viewHolder.ivPrint.visibility = View.INVISIBLE
            } else {
                viewHolder.ivPrint.visibility = View.VISIBLE
            }

            // Delivered and failed orders get a disabled chip showing a done or close icon. All
            // other statuses keep a clickable chip with white text.
            if (order.status.equals("delivered", ignoreCase = true)) {
                viewHolder.chip.isEnabled = false

                viewHolder.chip.isCloseIconVisible = true
                viewHolder.chip.closeIcon =
                    ContextCompat.getDrawable(context, R.drawable.ic_baseline_green_done_24)
                viewHolder.chip.closeIconTint =
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.chip_green_color))
                viewHolder.chip.setTextColor(ContextCompat.getColor(context, R.color.chip_green_color))
                viewHolder.chip.chipBackgroundColor =
                    ContextCompat.getColorStateList(context, R.color.orders_card_bg_grey)
            } else if (order.status.equals("failed", ignoreCase = true)) {
                viewHolder.chip.isEnabled = false

                viewHolder.chip.isCloseIconVisible = true
                viewHolder.chip.closeIcon =
                    ContextCompat.getDrawable(context, R.drawable.baseline_close_24)
                viewHolder.chip.closeIconTint =
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.chip_orange_color))
                viewHolder.chip.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.chip_orange_color
                    )
                )
                viewHolder.chip.chipBackgroundColor =
                    ContextCompat.getColorStateList(context, R.color.orders_card_bg_grey)
            } else {
                viewHolder.chip.isEnabled = true
                viewHolder.chip.isCloseIconVisible = false
                viewHolder.chip.setTextColor(ContextCompat.getColor(context, R.color.white))

                // Chip color priority is pre-order orange, then delay orange, then green. For
                // example, a delayed pre-order is still shown in the pre-order color.
                if (isPreOrder) {
                    viewHolder.chip.chipBackgroundColor = ContextCompat.getColorStateList(
                        context,
                        R.color.chip_orange_color
                    )
                } else if (isDelayed) {
                    viewHolder.chip.chipBackgroundColor = ContextCompat.getColorStateList(
                        context,
                        R.color.delay_chip_orange_color
                    )
                } else {
                    viewHolder.chip.chipBackgroundColor = ContextCompat.getColorStateList(
                        context,
                        R.color.chip_green_color
                    )
                }
            }

            val name: String
            var delTime: String
            // Reset on each bind because only the delayed branch below shows this extra line.
            viewHolder.tvOrderTypeForDelay.visibility = View.GONE
            // Despite its name, tvCustomerName shows the order number; some branches below replace
            // it with a longer text.
            viewHolder.tvCustomerName.text = "#" + order.order_number
            // Dine-in rows show the table number and guest count in the address and time lines.
            // Other rows show the delivery address and the requested time.
            if (isDineIn) {
                viewHolder.tvOrderStatus.text = "Dine in - $paidStr"
                name = "Table No: " + order.table_no
                delTime = "Guests: " + order.no_of_guest
            } else {
                // Capitalizes the first letter of the order type, so "delivery" becomes
                // "Delivery". This branch only runs for a non-empty order_type, so there is always
                // a first character to take.
                val orderType =
                    order.order_type?.substring(0, 1)?.uppercase() + order.order_type?.substring(1)
                if (isPreOrder) {
                    viewHolder.tvOrderStatus.text =
                        "Pre-order: " + CommonFunctions.formatUnknownDateTime(
                            order.delivery_date,
                            DEL_TIMEFORMAT,
                            "dd/MM/yyyy"
                        )
                    // Pre-order rows move the type and payment text under the name line, because
                    // the status line holds the pre-order date.
                    viewHolder.tvCustomerName.text = "$orderType - $paidStr\n#${order.order_number}"
                    name = order.address.toNonNullString()
                    delTime = "Req. by: " + CommonFunctions.convertTimeFormat(order.delivery_time)
                } else {
                    // A delayed order shows the delayed label in the status line and moves type
                    // and payment to tvOrderTypeForDelay.
                    if (isDelayed) {
                        viewHolder.tvOrderStatus.text =
                            context.getString(R.string.delayed)
                        viewHolder.tvOrderTypeForDelay.visibility = View.VISIBLE
                        viewHolder.tvOrderTypeForDelay.text = "$orderType - $paidStr"
                        viewHolder.tvCustomerName.text = "#${order.order_number}"
                    } else {
                        viewHolder.tvOrderTypeForDelay.visibility = View.GONE
                        viewHolder.tvOrderStatus.text = "$orderType - $paidStr"
                    }

                    name = order.address.toNonNullString()
                    delTime = "Req. by: " + CommonFunctions.convertTimeFormat(order.delivery_time)
                }
            }
            viewHolder.tvAddress.text = name
            viewHolder.tvTime.text = delTime
            viewHolder.chip.text = btnStr

            // The address line is hidden for pickup orders even when an address exists. Dine-in
            // orders have no order_type, so their table number still shows.
            if (!Validators.isNullOrEmpty(name) && (order.order_type == null || !order.order_type.equals(
                    "pickup",
                    ignoreCase = true
                ))
            ) {
                viewHolder.tvAddress.visibility = View.VISIBLE
            } else {
                viewHolder.tvAddress.visibility = View.GONE
            }
            if (Validators.isNullOrEmpty(delTime)) {
                viewHolder.tvTime.visibility = View.GONE
            } else {
                viewHolder.tvTime.visibility = View.VISIBLE
            }
            // Hidden first so a recycled row shows the confirmed time only when this order is
            // accepted and has a preparation value.
            viewHolder.tvPreparationTime.visibility = View.GONE

            if (order.status.equals("accepted", ignoreCase = true)) {
                if (!Validators.isNullOrEmpty(order.preparation)) {
                    viewHolder.tvPreparationTime.visibility = View.VISIBLE
                    viewHolder.tvPreparationTime.text = "Conf. for: ${order.preparation}"
                }
            }

            // The listeners capture the position and order from this bind. The same holder gets
            // new listeners each time it is bound again.
            viewHolder.tvView.setOnClickListener { v: View ->
                if (viewClickListener != null) {
                    viewClickListener?.onItemClick(
                        v,
                        position,
                        order
                    )
                }
            }
            viewHolder.ivPrint.setOnClickListener { v: View ->
                if (printClickListener != null) {
                    printClickListener?.onItemClick(v, position, order)
                }
            }

            viewHolder.chip.setOnClickListener { v: View ->
                if (itemViewClickListener != null) {
                    itemViewClickListener.onItemClick(v, position, order)
                }
            }
            // A tap on the card and a tap on the view link report the same callback.
            viewHolder.cvOrder.setOnClickListener { v: View ->
                if (viewClickListener != null) {
                    viewClickListener?.onItemClick(
                        v,
                        position,
                        order
                    )
                }
            }
            viewHolder.chipRtc.setOnClickListener { v: View ->
                if (rtcClicked != null) {
                    rtcClicked?.onItemClick(
                        v,
                        position,
                        order
                    )
                }
            }
            // The order id line is always hidden; only its text color is set above.
            viewHolder.tvOrderId.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return ordersList.size
    }

    /**
     * Walks backward from the given position, including the position itself, until it reaches a
     * header. For example, in [header, order, order, header, order], position 4 returns 3 and
     * position 2 returns 0. If no header is found, it returns 0.
     */
    override fun getHeaderPositionForItem(itemPositionTemp: Int): Int {
        var itemPosition = itemPositionTemp
        var headerPosition = 0
        do {
            if (this.isHeader(itemPosition)) {
                headerPosition = itemPosition
                break
            }
            itemPosition -= 1
        } while (itemPosition >= 0)
        return headerPosition
    }

    /**
     * Every sticky header uses the same status indicator layout, whatever its position.
     */
    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.item_orders_status_indicator
    }

    /**
     * Fills the sticky header's title from the list item at headerPosition, which must be an
     * OrderStatusIndicatorHeader for the cast to succeed.
     */
    override fun bindHeaderData(header: View?, headerPosition: Int) {
        val tv = header?.findViewById<TextView>(R.id.tvTitle)

        val order: OrderStatusIndicatorHeader = ordersList[headerPosition] as OrderStatusIndicatorHeader
        tv?.text = order.title
    }

    /**
     * Uses the same type rule as getItemViewType, so any element that is not a RestaurantOrder
     * counts as a header.
     */
    override fun isHeader(itemPosition: Int): Boolean {
        return getItemViewType(itemPosition) == R.layout.item_orders_status_indicator
    }

    /**
     * Holds the title view of a status header row, looked up once when the holder is created.
     */
    protected class OrderStatusHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val tvTitle: TextView

        init {
            tvTitle = itemView.findViewById(R.id.tvTitle)
        }
    }

    /**
     * Caches the views of an order card so each bind avoids repeated findViewById calls. The chip
     * field is looked up by the id R.id.Chip.
     */
    protected class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cvOrder: CardView
        val tvOrderStatus: TextView
        val tvCustomerName: TextView
        val tvAddress: TextView
        val tvTime: TextView
        val tvView: TextView
        val tvOrderId: TextView
        val tvOrderTypeForDelay: TextView
        val tvPreparationTime: TextView
        val ivPrint: AppCompatImageView
        val chip: Chip
        val chipRtc: Chip

        init {
            cvOrder = itemView.findViewById(R.id.cvOrder)
            tvOrderStatus = itemView.findViewById(R.id.tvOrderStatus)
            tvCustomerName = itemView.findViewById(R.id.tvName)
            tvAddress = itemView.findViewById(R.id.tvAddress)
            tvTime = itemView.findViewById(R.id.tvTime)
            tvView = itemView.findViewById(R.id.tvView)
            tvOrderId = itemView.findViewById(R.id.tvOrderId)
            tvOrderTypeForDelay = itemView.findViewById(R.id.tvOrderTypeForDelay)
            tvPreparationTime = itemView.findViewById(R.id.tvPreparationTime)
            ivPrint = itemView.findViewById(R.id.ivPrint)
            chip = itemView.findViewById(R.id.Chip)
            chipRtc = itemView.findViewById(R.id.chipRtc)
        }
    }

}
