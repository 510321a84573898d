package com.telbeno.mbwarband.game;

import app.collect.Charsets;
import app.core.Failure;
import app.io.FileIO;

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
                    if (moduleManager.manifestFile.isFile()) {
                        String readText = FileIO.readText(moduleManager.manifestFile, Charsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(readText);
                        result = ModuleManager.parseLibrary(jsonObject);
                    } else {
                        result = null;
                    }
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                LibraryData loaded = (LibraryData) (!(result instanceof Failure) ? result : null);
                if (loaded != null) {
                    synchronized (moduleManager.lock) {
                        moduleManager.library = loaded;
                    }
                }
                moduleManager.refresh();
                return;
        }
    }
}
