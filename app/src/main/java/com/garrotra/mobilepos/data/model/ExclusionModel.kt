/*
 * A plain mutable pair; both fields stay null until they are set.
 */
package com.garrotra.mobilepos.data.model

/** A menu entry with an id and a label. */
class ExclusionModel {
    var id: String? = null
    var name: String? = null
}
