/*
 * Runnable with two modes. Mode 0 shows its text as a short toast, and other modes treat the text
 * as a spoken command and turn it into an order string for the native side. Matching collects
 * every regex hit in the normalized text and keeps the longest hits that do not overlap. A
 * custom-order slot then wins over a plain order with its groups. Follow-up work and toasts go
 * back through the session's main-thread handler.
 */
package app.ai

import android.widget.Toast
import com.telbeno.mbwarband.game.NativeCallTask
import com.telbeno.mbwarband.game.NativeMods
import com.telbeno.mbwarband.game.OrderPresets
import com.telbeno.mbwarband.m1p.R

class VoiceTask(
    private val session: OrderSession,
    private val text:    String,
    private val mode:    Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                Toast.makeText(session.context, text, Toast.LENGTH_SHORT).show()
            }
            else -> {
                // If no terms load for the locale, the command is dropped without feedback.
                val terms = session.terms.value ?: return

                val groupLines = NativeMods.instance.aiOrderGroups()
                    ?.toString(Charsets.UTF_8)?.split('\n').orEmpty()
                val orderNames = OrderSession.orderNames
                val group = groupLines.zip(orderNames) { line, name -> name to line.trim() }.toMap()

                val context = session.context
                val customOrders = OrderPresets.loadCustomOrders(context)
                val customNames = customOrders.associate { it.slot to it.name }

                val matcher = TextMatcher(terms, session.locale, group, customNames)

                val normalized = matcher.normalizeText(text)

                val found = mutableListOf<RangedRule>()
                for (intent in matcher.patterns) {
                    found.addAll(intent.regex.findAll(normalized)
                        .filter { !it.range.isEmpty() }
                        .map { RangedRule(intent, it.range) })
                }

                val accepted = mutableListOf<RangedRule>()
                // Sorts the longest range first, then the earliest start. For ranges 0..9, 5..7
                // and 12..15, 0..9 is kept, 5..7 overlaps it and is dropped, and 12..15 is kept.
                val sorted = found.sortedWith(compareBy<RangedRule>({ 0 - (it.range.last - it.range.first) }, { it.range.first }))
                for (candidate in sorted) {
                    var accept = true
                    for (kept in accepted) {
                        // Ranges are inclusive, so sharing a single index counts as an overlap.
                        if (kept.range.first <= candidate.range.last && candidate.range.first <= kept.range.last) {
                            accept = false; break
                        }
                    }
                    if (accept) accepted.add(candidate)
                }

                // Restores spoken order, so the groups are listed as they were said.
                if (accepted.size > 1) accepted.sortBy { it.range.first }

                // rule kinds: 2 names a custom order slot, 1 an order, 0 a group
                val chosen = accepted.firstOrNull { it.rule.kind == 2 }?.let { CustomSlot(it.rule.target.toInt()) }
                    ?: accepted.firstOrNull { it.rule.kind == 1 }
                        ?.let { order ->
                            GroupedOrder(order.rule.target, accepted
                                .filter { it.rule.kind == 0 }
                                .map { it.rule.target }
                                .distinct())
                        }

                val join = when (chosen) {
                    is CustomSlot -> customOrders.find { it.slot == chosen.slot }
                        ?.let { order -> order.steps.joinToString(" then ") { step -> OrderPresets.describeStep(step) } }
                    is GroupedOrder -> chosen.groups.ifEmpty { listOf("everyone") }
                        .joinToString(" then ") { target -> "$target ${chosen.order}" }
                    else -> null
                }

                val handler = session.handler

                if (join != null) {
                    NativeMods.instance.aiRunOrder(join)
                    // NativeCallTask(2) runs 150 ms later on the main thread, after aiRunOrder has
                    // returned.
                    handler.postDelayed(NativeCallTask(2), 150L)
                    handler.post(VoiceTask(session, text, 0))

                } else {
                    val unknown = context.getString(R.string.voice_orders_unknown, text)
                    handler.post(VoiceTask(session, unknown, 0))
                }
            }
        }
    }
}
