/*
 * Each kind picks one branch, and that branch casts the input to the type it expects, so a
 * mismatched or null input throws. Kinds 0, 1, 18, 23, 25 and 27 return Booleans, and kinds 2 and
 * 3 act by side effect and return Unit. The other branches pull out a field or build a string.
 */
package app.diagnostics

import android.content.Intent
import com.telbeno.mbwarband.game.AiTranslationProgress
import com.telbeno.mbwarband.game.FileTextEntry
import com.telbeno.mbwarband.game.GameStorage
import com.telbeno.mbwarband.game.KeyBinding
import com.telbeno.mbwarband.game.KeyedFileList
import com.telbeno.mbwarband.game.LocalizationFinding
import com.telbeno.mbwarband.game.OrderPresets
import com.telbeno.mbwarband.game.OrderStep
import com.telbeno.mbwarband.game.PatchRegistry
import com.telbeno.mbwarband.game.ProtoMessage
import com.telbeno.mbwarband.game.StatusMessage
import com.telbeno.mbwarband.game.TextEntry
import com.telbeno.mbwarband.game.TranslationIssueKind
import com.telbeno.mbwarband.game.translationProgress

import java.io.File
import java.util.zip.ZipEntry

// Small conversions and predicates, selected by kind.
class LogLineFilter(val kind: Int) : (Any?) -> Any? {
    override operator fun invoke(input: Any?): Any? {
        when (kind) {
        // Matches any of four WebView-related substrings in any case, so "Chromium: x" gives true.
        0 -> {
                val line = input as String
                val lower = line.lowercase()
                return lower.contains("webview") || lower.contains("chromium") || lower.contains("renderer") || lower.contains("libwebview")
            }
        // Unlike kind 0, only the webview check ignores case, and sandboxed_process must match
        // exactly.
        1 -> {
                val line = input as String
                return line.contains("sandboxed_process") || line.contains("webview", ignoreCase = true)
            }
        2 -> {
                val intent = input as Intent
                // Changes the passed Intent in place, and the caller gets Unit rather than the
                // Intent.
                intent.putExtra("com.telbeno.mbwarband.FROM_TOOL", true)
                return kotlin.Unit
            }
        3 -> {
                val progress = input as AiTranslationProgress
                // Side effect only: stores the progress object as the shared translationProgress.
                translationProgress = progress
                return kotlin.Unit
            }
        4 -> {
                val binding = input as KeyBinding
                return " " + binding.targets
            }
        5 -> {
                val step = input as OrderStep
                return OrderPresets.describeStep(step)
            }
        8 -> {
                val entry = input as Map.Entry<String, Int>
                val name = entry.key
                val count = entry.value
                // An entry ("arrow", 3) gives "arrow × 3".
                return "$name × $count"
            }
        9 -> {
                val file = input as File
                return GameStorage.isFileAt(file)
            }
        11 -> {
                val byte = input as Byte
                // Masking with 0xFF makes negative bytes unsigned, so byte -1 gives "ff" and not a
                // sign-extended value; kind 13 is identical.
                return "%02x".format(
                    args = arrayOf(byte.toInt() and 0xFF)
                )
            }
        12 -> {
                val entry = input as Map.Entry<Any, Any>
                // String templates print a null key or value as "null".
                return "${entry.key}=${entry.value}"
            }
        13 -> {
                val byte = input as Byte
                return "%02x".format(
                    args = arrayOf(byte.toInt() and 0xFF)
                )
            }
        14 -> {
                val list = input as KeyedFileList
                return list.key
            }
        15 -> {
                val message = input as StatusMessage
                return message.message
            }
        16 -> {
                val entry = input as TextEntry
                return entry.key
            }
        17 -> {
                val entry = input as FileTextEntry
                return entry.key
            }
        18 -> {
                val finding = input as LocalizationFinding
                // True for every finding except migration ones.
                return finding.kind != TranslationIssueKind.MIGRATION
            }
        19 -> {
                val finding = input as LocalizationFinding
                return finding.kind
            }
        20 -> {
                val finding = input as LocalizationFinding
                return finding.id
            }
        22 -> {
                val list = input as KeyedFileList
                // Null when the list has no file.
                return list.file?.name
            }
        23 -> {
                val entry = input as ZipEntry
                // Keeps only file entries under assets/localization/ and skips directory entries
                // there.
                return !entry.isDirectory && entry.name.startsWith("assets/localization/")
            }
        24 -> {
                val file = input as File
                // Joins name, length and modification time with colons, so a change in either size
                // or time changes the string.
                return "${file.name}:${GameStorage.lengthOf(file)}:${GameStorage.lastModifiedOf(file)}"
            }
        25 -> {
                val name = input as String
                return name.startsWith("prsnt_")
            }
        26 -> {
                val text = input as String
                // Text with no space comes back whole, and "move 3" gives "move".
                return text.substringBefore(' ')
            }
        27 -> {
                val name = input as String
                return name.startsWith("game.")
            }
        28 -> {
                val text = input as String
                // The prefix encodes the character count, not the byte count.
                return PatchRegistry.encodeInt(text.length) + text
            }
        else -> {
                // Every kind without its own branch, including 6, 7, 10 and 21, lands here. Field
                // 1 is left-padded to four characters and field 2 is printed as 16 zero-padded hex
                // digits, so "ab" and 255 give "  ab 00000000000000ff".
                val message = input as ProtoMessage
                val padded = message.getString(1).padStart(4, ' ')
                return "$padded ${"%016x".format(
                    args = arrayOf(message.getLong(2))
                )}"
            }
        }
    }
}
