/*
 * Supplies one lazily computed value per kind. Kind 0 builds a map from characters to byte values
 * for bytes 128 to 159 of windows-1252. Kind 1 reports whether GL_EXT_clip_control is supported.
 * Kind 2 is always true, and any other kind returns 0. Callers receive an untyped Object and must
 * cast it to the type their kind produces: Map, Boolean or Integer.
 */
package com.telbeno.mbwarband.game;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

// Lazily computed values, selected by kind.
public final class LazySupplier implements Function0<Object> {
    public final int kind;

    public LazySupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    Charset charset;
                    try {
                        // Charset.forName throws when the platform lacks the charset, and that
                        // case yields an empty map instead of a failure.
                        charset = Charset.forName("windows-1252");
                    } catch (Throwable th) {
                        charset = null;
                    }
                    Map map = null;
                    if (charset != null) {
                        // Maps each character of the 0x80..0x9F byte range to its byte value.
                        LinkedHashMap byChar = new LinkedHashMap<>(43);
                        // Each of the 32 byte values from 128 to 159 is decoded on its own.
                        for (int next = 128; next <= 159; next++) {
                            byte[] bytes = {(byte) next};
                            String decoded = new String(bytes, charset);
                            int length = decoded.length();
                            // Together, these checks require each byte to decode to exactly one
                            // char; otherwise building the whole map throws.
                            if (length == 0) {
                                throw new NoSuchElementException("Char sequence is empty.");
                            }
                            if (length != 1) {
                                throw new IllegalArgumentException("Char sequence has more than one element.");
                            }
                            byChar.put(decoded.charAt(0), next);
                        }
                        LinkedHashMap filtered = new LinkedHashMap<>();
                        map = filtered;
                        for (Map.Entry entry : (Set<Map.Entry>) byChar.entrySet()) {
                            // Skip bytes the charset could not decode.
                            if (((Character) entry.getKey()).charValue() != '\ufffd') {
                                filtered.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    return map == null ? MapsKt.emptyMap() : map;
                }
            case 1:
                {
                    GraphicsInfo info = GlInfo.INSTANCE.current();
                    List list = null;
                    if (info != null) {
                        list = info.getExtensions();
                    }
                    // When the graphics info or its extension list is missing, support is assumed
                    // and true is returned.
                    return list != null ? list.contains("GL_EXT_clip_control") : true;
                }
            case 2:
                return Boolean.TRUE;
            default:
                // Returns a boxed Integer zero.
                return 0;
        }
    }
}
