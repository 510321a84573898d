/*
 * Callback with two modes. Mode 0 takes a Boolean and, when it is true, posts a listening toast on
 * the main thread. Any other mode takes heard text and matches it on a new thread.
 */
package app.ai

import com.telbeno.mbwarband.m1p.R

class VoiceEventHandler(
    private val session: OrderSession,
    private val mode:    Int
) : (Any?) -> Unit {

    override fun invoke(obj: Any?) = when (mode) {
        0 -> {
            if (obj as Boolean) { session.handler.post(VoiceTask(session, session.context.getString(R.string.voice_orders_listening), 0)) }
            Unit
        }
        else -> {
            val heard = obj as String
            Thread(VoiceTask(session, heard, 1), "Voice orders").start()
        }
    }
}
