package com.telbeno.mbwarband.game

/** A custom order: the slot it owns, its name and its steps. */
data class CustomOrder(val slot: Int, val name: String, val steps: List<OrderStep>)
