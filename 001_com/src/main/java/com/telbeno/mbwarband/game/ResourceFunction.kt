/*
 * Packs several one-argument callbacks into one function object: kind picks the branch and payload
 * is cast to whatever that branch needs, so a mismatched kind and payload throws
 * ClassCastException when invoked. The Context constructor selects kind 2; any kind above 6 or
 * below 0 runs the else branch.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import java.io.File
import java.io.InputStream
import org.json.JSONObject

class ResourceFunction(
  val kind: Int,
  val payload: Any,
) :
  (Any) -> Any? {
  constructor(context: Context) : this(2, context)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(input: Any): Any? {
    when (kind) {
      0 -> {
        val line = input as String
        // Unmatched lines, or ones whose group-2 key has no replacement, return unchanged;
        // otherwise group 4 is swapped for the trimmed replacement.
        val match = WarbandLineMatcher.linePattern.matchEntire(line) ?: return line
        val replacement = (payload as Map<String, String>)[match.groupValues[2]] ?: return line
        return "${match.groupValues[1]}${match.groupValues[2]}${match.groupValues[3]}${replacement.trim()}${match.groupValues[5]}"
      }
      1 -> {
        val id = input as String
        if (!ModuleManager.idPattern.matches(id)) return false
        val page = (payload as JSONObject).optJSONObject(id) ?: return false
        // A listed page without an enabled key counts as enabled.
        return page.optBoolean("enabled", true)
      }
      2 -> {
        val id = input as String
        return File(File((payload as Context).filesDir, "library/resources"), id)
      }
      3 -> {
        val source = payload as InputStream
        val target = input as File
        source.use { GameStorage.openOutput(target, false).use { output -> source.copyTo(output) } }
        return Unit
      }
      4 -> {
        val page = input as LibraryPage
        return page.id != (payload as ActiveLibraryPage).pageId
      }
      5 -> {
        val file = input as File
        val base = payload as File
        val separatorChar = File.separatorChar
        val path = file.relativeTo(base).path
        return if (separatorChar == '/') path else path.replace(separatorChar, '/')
      }
      6 -> {
        val location = payload as StorageLocation
        return StorageScanState(null, false, emptyList(), StorageUsage.bytesUsed(location.directory()))
      }
      else -> {
        val source = input as TextureSource
        val scope = payload as TextureScope
        val directory = scope.unlessIn
        // True when there is no directory to compare against or the relative path is absent there.
        return directory == null || !GameStorage.existsAt(File(directory, source.relative))
      }
    }
  }
}
