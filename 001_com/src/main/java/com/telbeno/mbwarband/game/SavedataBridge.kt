/*
 * Exposes savedata listing, reading, editing, removal, backup and restore to a web page through
 * JavaScript-callable methods that return JSON strings. Most methods run on the caller's thread
 * under the bridge lock and answer with an ok flag, an event name and the current state from
 * SaveManager. On failure they answer with the error message plus a fresh listing where one can be
 * built. Gold edits and gold queries queue work on a single-thread executor, answer at once, and
 * later push their result through notifier. Import, export, backup and restore only invoke
 * injected callbacks, while notifyCancelled and notifyError push other outcomes through the same
 * notifier.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import app.diagnostics.NamedThreadFactory
import app.diagnostics.UiThreadTask
import app.diagnostics.WebBridge
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Savedata operations exposed to the web frontend as a JavaScript interface. Edits that report back
 * asynchronously run on a single background thread and deliver their result through [notifier].
 */
class SavedataBridge(
    context: Context,
    gameManager: GameManager,
    val importer: UiThreadTask,
    val exporter: WebBridge,
    val restorer: WebBridge,
    @JvmField val notifier: WebBridge,
) {
    /**
     * SaveManager gets the application context, not the passed one, and a function reference, so
     * the selected module directory is read whenever SaveManager calls it.
     */
    val saveManager = SaveManager(context.applicationContext, gameManager::getSelectedModuleDir)
    /**
     * With one worker thread, queued tasks run one at a time in submission order, so gold edits
     * and gold queries never overlap.
     */
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(2))

    @Synchronized
    @JavascriptInterface
    fun getState(): String = buildResponse(event = null) { saveManager.listSaves() }

    @Synchronized
    @JavascriptInterface
    fun importSave(): String = try {
        // This only launches the importer, and any exception thrown while launching it becomes an
        // ok=false reply.
        importer()
        JSONObject().put("ok", true).put("event", "pickerOpened").toString()
    } catch (exception: Exception) {
        JSONObject().put("ok", false).put("error", exception.message).toString()
    }

    @Synchronized
    @JavascriptInterface
    fun removeSave(saveId: String, confirmed: Boolean): String = buildResponse(
        event = "removed",
    ) {
        // The confirmed flag goes straight to SaveManager, which decides what an unconfirmed
        // removal does.
        saveManager.removeSave(saveId, confirmed)
    }

    @Synchronized
    @JavascriptInterface
    fun readSave(saveId: String): String = try {
        // NO_WRAP keeps the Base64 text on one line, so the bytes travel as a single JSON string
        // value.
        JSONObject().put("ok", true).put("data", Base64.encodeToString(saveManager.readSaveBytes(saveId), Base64.NO_WRAP)).toString()
    } catch (exception: Exception) {
        JSONObject().put("ok", false).put("error", exception.message).toString()
    }

    @Synchronized
    @JavascriptInterface
    fun writeSave(saveId: String, data: String): String = buildResponse(event = "modified") {
        runCatching {
            // If the result is not a SavedataState, the cast throws and takes the same failure
            // path as a failed edit.
            ModTask(data, this, saveId, 2)() as SavedataState
        }.getOrElse {
            // The rejected write is recorded first, then rethrown so buildResponse replies
            // ok=false with the message and a fresh listing.
            saveManager.recordRejectedSaveWrite(saveId, it)
            throw it
        }
    }

    @Synchronized
    @JavascriptInterface
    fun restoreBackup(saveId: String, confirmed: Boolean): String = buildResponse(
        event = "backupRestored",
    ) {
        saveManager.restoreBackup(saveId, confirmed)
    }

    /**
     * This method is not synchronized and does not wait for the edit; the real outcome arrives
     * later through notifier as a goldChanged event.
     */
    @JavascriptInterface
    fun setGold(saveId: String, gold: Int): String = try {
        runInBackground("goldChanged") {
            saveManager.modifyGold(saveId, gold)
        }
        JSONObject().put("ok", true).put("event", "pickerOpened").toString()
    } catch (exception: Exception) {
        JSONObject().put("ok", false).put("error", exception.message).toString()
    }

    @JavascriptInterface
    fun requestGold(saveId: String): String = try {
        // Because the executor is single-threaded, this query runs after any gold edit queued
        // before it and sees that edit's result.
        executor.execute {
            val response = try {
                val save = saveManager.findSaveById(saveId)
                // A save without parsed metadata, or with a null gold field, is reported as an
                // error rather than as zero.
                val gold = save.parsed?.playerGold ?: throw IllegalStateException("This save does not expose a player-gold field")
                JSONObject()
                    .put("ok", true)
                    .put("event", "goldReported")
                    .put("saveId", saveId)
                    .put("gold", gold)
            } catch (exception: Exception) {
                // The error reply still carries the saveId, so the page can tell which request
                // failed.
                JSONObject().put("ok", false).put("event", "goldReported").put("saveId", saveId).put("error", exception.message)
            }
            notifier(response.toString())
        }
        JSONObject().put("ok", true).put("event", "pickerOpened").toString()
    } catch (exception: Exception) {
        JSONObject().put("ok", false).put("error", exception.message).toString()
    }

    @Synchronized
    @JavascriptInterface
    fun exportSave(saveId: String): String = try {
        // This takes the SaveManager monitor while looking up the module name; an unknown id
        // throws here, so the exporter is never called.
        val moduleName = synchronized(saveManager) { saveManager.findSaveById(saveId).moduleName }
        exporter(saveId, moduleName)
        JSONObject().put("ok", true).put("event", "pickerOpened").toString()
    } catch (exception: Exception) {
        JSONObject().put("ok", false).put("error", exception.message).toString()
    }

    @Synchronized
    @JavascriptInterface
    fun backupSaves(): String = try {
        restorer("backup")
        JSONObject().put("ok", true).put("event", "pickerOpened").toString()
    } catch (exception: Exception) {
        JSONObject().put("ok", false).put("error", exception.message).toString()
    }

    @Synchronized
    @JavascriptInterface
    fun restoreSaves(confirmed: Boolean): String = try {
        // When confirmed is false, require throws IllegalArgumentException, the catch turns it
        // into ok=false with this message, and restorer is skipped.
        require(confirmed) { "Savedata restore requires explicit confirmation" }
        restorer("restore")
        JSONObject().put("ok", true).put("event", "pickerOpened").toString()
    } catch (exception: Exception) {
        JSONObject().put("ok", false).put("error", exception.message).toString()
    }

    fun notifyCancelled() {
        notifier(JSONObject().put("ok", true).put("event", "cancelled").toString())
    }

    fun notifyError(message: String?) {
        notifier(JSONObject().put("ok", false).put("error", message).toString())
    }

    /**
     * The task runs on the executor thread, so notifier is called from that thread. A result that
     * is not a SavedataState fails the cast and is reported like any other exception.
     */
    fun runInBackground(event: String, task: () -> Any?) {
        executor.execute {
            val response = try {
                JSONObject().put("ok", true).put("event", event).put("state", stateToJson(task() as SavedataState))
            } catch (exception: Exception) {
                JSONObject().put("ok", false).put("event", event).put("error", exception.message)
                    .put("state", runCatching { stateToJson(saveManager.listSaves()) }.getOrNull())
            }
            notifier(response.toString())
        }
    }

    /**
     * The task runs synchronously on the caller's thread. org.json drops a key whose value is
     * null, so getState, which passes event=null, returns {"ok":true,"state":{...}} with no event
     * key.
     */
    fun buildResponse(event: String?, task: () -> SavedataState): String = try {
        JSONObject()
            .put("ok", true)
            .put("event", event)
            .put("state", stateToJson(task()))
            .toString()
    } catch (exception: Exception) {
        JSONObject()
            .put("ok", false)
            .put("event", event)
            .put("error", exception.message)
            .put("state", runCatching { stateToJson(saveManager.listSaves()) }.getOrNull())
            .toString()
    }

    companion object {
        /**
         * Nullable fields such as moduleName, backupSlot and parseError drop out of the JSON
         * entirely when null, because org.json put removes the key.
         */
        @JvmStatic
        fun stateToJson(state: SavedataState): JSONObject = JSONObject()
            .put("storageRoot", state.storageRoot)
            .put("saves", JSONArray().apply {
                state.saves.forEach { save ->
                    put(JSONObject()
                        .put("id", save.id)
                        .put("moduleName", save.moduleName)
                        .put("fileName", save.fileName)
                        .put("relativePath", save.relativePath)
                        .put("sizeBytes", save.sizeBytes)
                        .put("modifiedAt", save.modifiedAt)
                        .put("backup", save.backup)
                        .put("backupSlot", save.backupSlot)
                        .put("parseError", save.parseError)
                        .put("currentPlaceName", save.currentPlaceName)
                        .put("mapLocation", save.mapLocation?.let {
                            // This map-location object is built only when the save has one;
                            // otherwise the mapLocation key is absent.
                            JSONObject()
                                .put("playerX", it.playerX)
                                .put("playerY", it.playerY)
                                .put("nearestTownId", it.nearestTownId)
                                .put("nearestTownName", it.nearestTownName)
                                .put("nearestTownDistance", it.nearestTownDistance?.toDouble())
                        })
                        .put("metadata", save.parsed?.let {
                            // Metadata appears only for saves whose parsed info is present.
                            JSONObject()
                                .put("magicNumber", it.magicNumber)
                                .put("moduleVersion", it.moduleVersion)
                                .put("gameVersion", it.gameVersion)
                                .put("saveName", it.saveName)
                                .put("playerName", it.playerName)
                                .put("playerLevel", it.playerLevel)
                                .put("dateInHours", it.dateInHours)
                                .put("inGameDay", it.inGameDay)
                                .put("currentSiteId", it.currentSiteId)
                        }))
                }
            })
    }
}
