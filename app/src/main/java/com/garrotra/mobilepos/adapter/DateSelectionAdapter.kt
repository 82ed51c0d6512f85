package com.garrotra.mobilepos.adapter

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Spinner adapter for the dashboard period choices ("Week", "Month", "Year"). Each row is the
 * given layout, whose root is the TextView that shows the item.
 */
class DateSelectionAdapter(context: Context, resource: Int, items: List<String>) :
    ArrayAdapter<String>(context, resource, items)
