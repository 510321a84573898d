package com.telbeno.mbwarband.game

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps combat-wheel groups and order presets to the control ids they press, and
 * reads and writes the persisted custom orders.
 */
object OrderPresets {

    /** Combat-wheel group name -> control id. */
    val groupIds: Map<String, Int> = mapOf(
        "everyone" to 29,
        "infantry" to 30,
        "archers" to 31,
        "cavalry" to 32,
        "group3"  to 33,
        "group4"  to 34,
        "group5"  to 35,
        "group6"  to 36,
        "group7"  to 37,
        "group8"  to 38,
        "everyone_around" to 40,
    )

    /**
     * Control ids pressed to pick an order level or item, indexed by
     * `orderLevel - 1` and `itemIndex - 1`.
     */
    private val itemIds = intArrayOf(23, 24, 25, 26, 27, 28, 50, 51)

    /** Preset name -> (orderLevel, itemIndex), 1-based. */
    val orderPresets: Map<String, Pair<Int, Int>> = mapOf(
        "hold"            to (1 to 1),
        "follow"          to (1 to 2),
        "charge"          to (1 to 3),
        "stand_ground"    to (1 to 4),
        "retreat"         to (1 to 5),
        "advance"         to (1 to 6),
        "fall_back"       to (1 to 7),
        "spread_out"      to (2 to 1),
        "stand_closer"    to (2 to 2),
        "mount"           to (2 to 3),
        "dismount"        to (2 to 4),
        "fire_at_will"    to (3 to 1),
        "fire_at_my_command" to (3 to 2),
        "use_blunt_weapons"  to (4 to 1),
        "use_any_weapon"    to (4 to 2),
        "use_melee_weapons"    to (4 to 3),
        "use_ranged_weapons"   to (4 to 4),
    )

    /**
     * Builds the control sequence a step presses: the group's control, then the
     * controls for its order level and item.
     */
    fun describeStep(step: OrderStep): String {
        // A step is either a named order preset or a raw menu/item coordinate.
        val (menu, item) = step.order?.let { orderPresets.getValue(it) } ?: (step.menu to step.item)
        // getValue throws for a group not in groupIds; orders from loadCustomOrders have already
        // passed isValidOrder.
        val gid = groupIds.getValue(step.group)
        // Menu and item are 1-based. "charge" for "archers" is (1, 3), which gives "control:31
        // then control:23 then control:25".
        val aMenu = itemIds[menu - 1]
        val aItem = itemIds[item - 1]
        return "control:$gid then control:$aMenu then control:$aItem"
    }

    /**
     * Parses the persisted custom-order JSON array.
     * Throws JSONException on malformed data.
     */
    fun parseCustomOrders(arr: JSONArray): List<CustomOrder> =
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A missing "steps" array throws, while a missing slot reads as 0 and is later
            // rejected by the 1..8 check.
            val stepsArr = o.getJSONArray("steps")
            CustomOrder(
                slot = o.optInt("slot"),
                name = o.optString("name").trim(),
                steps = (0 until stepsArr.length()).map { j ->
                    val s = stepsArr.getJSONObject(j)
                    // Absent menu or item reads as 0. An empty "order" becomes null, so the step
                    // falls back to menu/item.
                    OrderStep(
                        menu = s.optInt("menu"),
                        item = s.optInt("item"),
                        group = s.getString("group"),
                        order = s.optString("order").takeIf(String::isNotEmpty),
                    )
                },
            )
        }

    /**
     * Loads the saved custom orders, keeping only valid ones with unique slots.
     * Returns an empty list when nothing is saved or the data can't be read.
     */
    fun loadCustomOrders(context: Context): List<CustomOrder> {
        // runCatching is inline, so the return inside it exits loadCustomOrders directly when
        // nothing is saved.
        return runCatching {
            val json = context.getSharedPreferences("game_manager", Context.MODE_PRIVATE)
                .getString("input.customOrders", null) ?: return emptyList()
            // Filtering before distinctBy stops an invalid entry from claiming a slot. The first
            // valid order for each slot wins.
            parseCustomOrders(JSONArray(json))
                .filter(::isValidOrder)
                .distinctBy { it.slot }
        }.getOrElse { emptyList() }
    }

    /** Serializes custom orders to the format read by [parseCustomOrders]. */
    fun writeCustomOrders(orders: List<CustomOrder>): JSONArray =
        JSONArray(orders.map { order ->
            JSONObject()
                .put("slot", order.slot)
                .put("name", order.name)
                .put("steps", JSONArray(order.steps.map { step ->
                    JSONObject()
                        .put("group", step.group)
                        .apply {
                            // Preset steps store no menu/item; they read back as 0, which
                            // isValidOrder ignores when order is set.
                            if (step.order != null) put("order", step.order)
                            else put("menu", step.menu).put("item", step.item)
                        }
                }))
        })

    /** Checks slot, name length, step count and that every step resolves to known controls. */
    fun isValidOrder(order: CustomOrder): Boolean =
        order.slot in 1..8 && order.name.length <= 24 && order.steps.size in 1..6 &&
            order.steps.all { step ->
                step.group in groupIds && if (step.order != null) step.order in orderPresets
                    else step.menu in 1..4 && step.item in 1..8
            }
}
