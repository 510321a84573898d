/*
 * Checks that custom order presets saved as a JSON array under "input.customOrders" in the
 * "game_manager" preferences load back filtered, and that writing them out and parsing them again
 * gives equal presets.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderPresetsTest {
    @Test
    fun savedOrdersKeepOnlyValidOnesWithUniqueSlots() {
        val context = RuntimeEnvironment.getApplication()
        // Only slots 1 and 3 survive: one of the two slot-1 entries is dropped, "dragons" is
        // refused as a group, and slot 9 is refused. The "Raw" step has menu and item numbers
        // instead of an order name, and it is still kept.
        val saved = JSONArray("""[
            {"slot":1,"name":"Archers charge","steps":[{"group":"archers","order":"charge"}]},
            {"slot":1,"name":"Same slot","steps":[{"group":"infantry","order":"hold"}]},
            {"slot":2,"name":"Bad group","steps":[{"group":"dragons","order":"hold"}]},
            {"slot":3,"name":"Raw","steps":[{"group":"cavalry","menu":2,"item":3}]},
            {"slot":9,"name":"Bad slot","steps":[{"group":"cavalry","order":"hold"}]}
        ]""")
        // commit() writes synchronously, so the stored string is in place before loadCustomOrders
        // reads the same preferences file.
        context.getSharedPreferences("game_manager", Context.MODE_PRIVATE).edit()
            .putString("input.customOrders", saved.toString()).commit()

        val orders = OrderPresets.loadCustomOrders(context)

        assertEquals(listOf(1, 3), orders.map { it.slot })
        assertEquals("control:31 then control:23 then control:25", OrderPresets.describeStep(orders[0].steps[0]))
        // Written orders read back the same.
        assertEquals(orders, OrderPresets.parseCustomOrders(OrderPresets.writeCustomOrders(orders)))
    }
}
