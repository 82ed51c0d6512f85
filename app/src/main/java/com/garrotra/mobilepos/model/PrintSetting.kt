package com.garrotra.mobilepos.model

/**
 * A ticket layout ("Bill", "Custom Bill", ...). print_structure holds one block per section;
 * list_print_structure is the visible blocks in print order.
 */
data class PrintSetting(
    var name: String = "",
    var print_structure: PrintStructure? = null,
    var list_print_structure: List<PrintStyle>? = null
)
