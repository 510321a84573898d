/*
 * Starts document pickers and storage prompts on a MainActivity, choosing the action by kind.
 * Kinds 0, 1 and 4 open ACTION_OPEN_DOCUMENT for audio, zip archives or binary save data. When no
 * app can handle the request, each handles ActivityNotFoundException in its own way. Kind 2
 * decides between a folder picker, a runtime permission request and a page refresh from the game
 * storage setting. Kind 3 opens the game folder picker directly, and any other kind restores saved
 * state.
 */
package app.diagnostics

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import com.telbeno.mbwarband.MainActivity
import com.telbeno.mbwarband.game.GameStorage
import com.telbeno.mbwarband.game.StorageKind
import org.json.JSONObject

// Opens document pickers and storage prompts for the activity, selected by kind.
class PickerTask(@JvmField val activity: MainActivity, @JvmField val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val main = activity
                try {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.setType("audio/*")
                    // This grant is not persistable.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The result comes back through onActivityResult with request code 1206.
                    main.startActivityForResult(intent, 1206)
                } catch (e: ActivityNotFoundException) {
                    // With no picker app, the slot being picked is cleared so it is not left
                    // waiting for a result that never arrives.
                    val voice = main.aiMod
                    if (voice != null && voice.pickingSlot != null) {
                        voice.pickingSlot = null
                    }
                }
            }
            1 -> {
                val main = activity
                try {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    // The broad type lets EXTRA_MIME_TYPES narrow the picker to any of the three
                    // listed types.
                    intent.setType("*/*")
                    intent.putExtra(
                        Intent.EXTRA_MIME_TYPES,
                        arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")
                    )
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    main.startActivityForResult(intent, 1205)
                } catch (e: ActivityNotFoundException) {
                    val bridge = main.nativeMods
                    // When nativeMods is null the failure is not reported anywhere.
                    if (bridge != null) {
                        val json = JSONObject().put("ok", false)
                            .put("error", "No document picker is available").toString()
                        bridge.importResults.send(json)
                    }
                }
            }
            2 -> {
                val main = activity
                // A prompt is needed only when a storage kind is set, it is not app-private data,
                // it is not yet accessible, and the activity is still alive.
                if (GameStorage.getStorageKind(main) != null
                    && GameStorage.getStorageKind(main) != StorageKind.APP_DATA
                    && !GameStorage.isStorageAccessible(main)
                    && !main.isFinishing
                    && !main.isDestroyed
                ) {
                    // CUSTOM storage gets access through the folder picker, not runtime
                    // permissions, so no permission is marked pending.
                    if (GameStorage.getStorageKind(main) == StorageKind.CUSTOM) {
                        GameStorage.permissionPending = false
                        main.openFolderPicker("game")
                    } else {
                        // permissionPending is set before the request so that it is already true
                        // when the 1204 result arrives.
                        GameStorage.permissionPending = true
                        main.requestPermissions(
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            1204
                        )
                    }
                } else {
                    // Here storage needs no prompt, so the page's refresh hook is called; the &&
                    // guard in the script makes this a no-op when the page does not define it.
                    GameStorage.permissionPending = false
                    main.webView?.evaluateJavascript(
                        "window.__DORVAZA_REFRESH_GAME__&&window.__DORVAZA_REFRESH_GAME__()",
                        null
                    )
                }
            }
            3 -> activity.openFolderPicker("game")
            4 -> {
                val main = activity
                try {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.setType("application/octet-stream")
                    // The persistable flag lets the receiver keep access to the chosen document
                    // beyond this grant.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    main.startActivityForResult(intent, 1201)
                } catch (e: ActivityNotFoundException) {
                    // A null savedataManager means the missing picker goes unreported.
                    main.savedataManager?.notifyError("noDocumentPicker")
                }
            }
            else -> activity.restoreSavedState()
        }
    }
}
