/*
 * Runnable that refreshes a module manager. With action 0 it only refreshes; with any other action
 * it first tries to reload the library from the manifest JSON file. The file is read and parsed
 * outside the manager's lock, and only the assignment of the parsed library happens under it.
 * Refresh runs at the end in both modes.
 */
package com.telbeno.mbwarband.game;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONObject;

public final class ConfigLoadTask implements Runnable {
    // 0 only refreshes, anything else reloads the manifest first
    public final int action;
    public final ModuleManager manager;

    public ConfigLoadTask(ModuleManager moduleManager, int action) {
        this.action = action;
        this.manager = moduleManager;
    }

    @Override
    public final void run() {
        int i = this.action;
        ModuleManager moduleManager = this.manager;
        switch (i) {
            case 0:
                moduleManager.refresh();
                return;
            default:
                Object result;
                try {
                    if (moduleManager.getManifestFile().isFile()) {
                        String readText = FilesKt.readText(moduleManager.getManifestFile(), Charsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(readText);
                        result = ModuleManager.parseLibrary(jsonObject);
                    } else {
                        // A missing manifest gives null, which keeps the current library.
                        result = null;
                    }
                } catch (Throwable th) {
                    // Any failure while reading or parsing is caught and stored as the result. It
                    // later becomes null, so a bad manifest leaves the existing library in place
                    // and refresh still runs.
                    result = th;
                }
                LibraryData loaded = (LibraryData) (!(result instanceof Throwable) ? result : null);
                if (loaded != null) {
                    // The new library is set under the manager's lock, so the swap is ordered with
                    // respect to other code that synchronizes on that same lock.
                    synchronized (moduleManager.getLock()) {
                        moduleManager.setLibrary(loaded);
                    }
                }
                moduleManager.refresh();
                return;
        }
    }
}
