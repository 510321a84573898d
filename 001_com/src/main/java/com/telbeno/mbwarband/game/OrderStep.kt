/*
 * Record of group, optional order, menu and item; the public constructor takes menu and item
 * first.
 */
package com.telbeno.mbwarband.game

data class OrderStep private constructor(
    val group: String,
    val order: String?,
    val menu: Int,
    val item: Int,
) {
    constructor(menu: Int, item: Int, group: String, order: String?) : this(group, order, menu, item)
}
