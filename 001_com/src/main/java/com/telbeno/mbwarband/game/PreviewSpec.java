package com.telbeno.mbwarband.game;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public final class PreviewSpec {
    public final File file;
    public final List input;
    public final LinkedHashMap output;
    public final boolean enabled;

    public PreviewSpec(File file, List input, LinkedHashMap output, boolean enabled) {
        this.file = file;
        this.input = input;
        this.output = output;
        this.enabled = enabled;
    }
}
