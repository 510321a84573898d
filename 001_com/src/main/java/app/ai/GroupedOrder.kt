package app.ai

import com.telbeno.mbwarband.game.Slot

/** A heard order and the groups it is for, in the order they were heard. */
data class GroupedOrder(val order: String, val groups: List<String>) : Slot()
