/*
 * Pairs a RecyclerView decoration with the interface an adapter implements to map each position to
 * its header and to bind header views.
 */
package com.garrotra.mobilepos.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Sticky section headers for a list. The adapter describes its headers through
 * StickyHeaderInterface.
 */
class StickHeaderItemDecoration : RecyclerView.ItemDecoration() {

    interface StickyHeaderInterface {
        /** Position of the header that item belongs to. */
        fun getHeaderPositionForItem(itemPosition: Int): Int

        /** Layout resource of the header at headerPosition. */
        fun getHeaderLayout(headerPosition: Int): Int

        /** Fills header with the data of the header at headerPosition. */
        fun bindHeaderData(header: View?, headerPosition: Int)

        /**
         * True when the row at itemPosition is a header itself.
         */
        fun isHeader(itemPosition: Int): Boolean
    }
}
