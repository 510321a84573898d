/*
 * Holds the shared state of the voice-order feature: context, locale, a main-thread handler for UI
 * work, and order terms that are loaded on first access and may be null.
 */
package app.ai

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.telbeno.mbwarband.game.OrderPresets
import com.telbeno.mbwarband.game.VoiceInput
import java.util.ArrayList

class OrderSession(val context: Context, val languageTag: String) {

    @JvmField var engine:   VoiceInput? = null
    @JvmField var activity: Activity?   = null

    val locale  = LocaleUtils.toLocale(languageTag)
    val handler = Handler(Looper.getMainLooper())

    val terms: Lazy<VoiceOrderTerms?> = lazy {
        TextMatcher.load(locale) }

    companion object {
        /**
         * Order follows the group-id map's key order. VoiceTask pairs these names with native
         * group lines by position.
         */
        val orderNames: ArrayList<String> = ArrayList(OrderPresets.groupIds.keys
            .filter { it != "everyone" && it != "everyone_around" })
    }
}
