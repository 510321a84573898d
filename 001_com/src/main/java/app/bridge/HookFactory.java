package app.bridge;

import app.collect.ModSupportKt;
import dalvik.system.BaseDexClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import util.CollectionSizes;
import util.CollectionUtils;
import util.EmptyListHolder;
import util.EmptyMapHolder;

// Helpers that build mod settings, mod manifests and native hook declarations.
public final class HookFactory {

    public static final HookFactory INSTANCE;
    public static final ArrayList entries;
    public static final Set flags;
    public static final List defaults;

    // ── Mod config & hook declaration helpers ──

    // Bits of the last argument select default values for the arguments that were left out.
    public static final BuiltInMod createConfig(
        final HookFactory hookFactory,
        String id,
        String name,
        String version,
        String category,
        String requires,
        String optionalLibrary,
        String replacements,
        List translatorLibraries,
        Map translatorEngine,
        List builtinMods,
        List replacementLibraries,
        List requiredLibraries,
        List optionalLibraryNames,
        boolean disableDirectRivers,
        ModSettings enabled,
        ModControls controls,
        int boolSetting
    ) {
        List emptyList = EmptyListHolder.INSTANCE;
        // Bit 4 defaults the version to "1.0.0", bit 8 the category to "Example Authors", and bit
        // 32 clears the optional library. Unset bits keep the caller's values.
        String s = (boolSetting & 4) != 0 ? "1.0.0" : version;
        String s2 = (boolSetting & 8) != 0 ? "Example Authors" : category;
        String s3 = (boolSetting & 32) != 0 ? null : optionalLibrary;
        boolean sha256 = (boolSetting & 256) != 0;
        Map map = (boolSetting & 1024) != 0 ? EmptyMapHolder.INSTANCE : translatorEngine;
        List list = (boolSetting & 4096) != 0 ? emptyList : builtinMods;
        List list2 = (boolSetting & 8192) != 0 ? emptyList : replacementLibraries;
        List list3 = (boolSetting & 16384) != 0 ? emptyList : requiredLibraries;
        List list4 = (boolSetting & 32768) != 0 ? emptyList : optionalLibraryNames;
        // Bit 65536 forces the built-in mod's flag to true, whatever was passed.
        boolean enabled2 = (boolSetting & 65536) != 0 ? true : disableDirectRivers;
        ModSettings enabled3 = (boolSetting & 131072) != 0 ? null : enabled;
        // Bit 524288 builds a fresh ModControls on each call, so separate configs don't share one
        // instance.
        ModControls controls2 = (boolSetting & 524288) != 0 ? new ModControls() : controls;

        // Bit 256 adds one fixed sha256 entry to the manifest; without it the list is empty.
        List list5 = sha256 ? ModSupportKt.wrapAsList("sha256:227a6834d1acb519781717d79095592f9d3931bff006e6c3e2c2cf9c48e74afe") : emptyList;

        // Each replacement library name becomes a dependency whose second field is null.
        List<ModDependency> dependencies = new ArrayList(CollectionSizes.sizeOrDefault(list2, 10));
        Iterator it = list2.iterator();
        while (it.hasNext()) {
            dependencies.add(new ModDependency((String) it.next(), null));
        }
        ModCompatibility modCompatibility = new ModCompatibility(
            dependencies, emptyList, list3, list4, emptyList, emptyList
        );

        // Settings stay null when bit 131072 is set or no settings were passed.
        ModSettings modSettings = null;
        if (enabled3 != null) {
            Iterable<ModSettingField> iterable = (Iterable<ModSettingField>) enabled3.fields;
            List<ModSettingField> new3 = new ArrayList(CollectionSizes.sizeOrDefault(iterable, 10));
            Iterator pairIterator = iterable.iterator();
            while (pairIterator.hasNext()) {
                ModSettingField field = (ModSettingField) pairIterator.next();
                String key = id;
                Object placeholder = HookKeys.PLACEHOLDER;
                // Each field's key is derived from both the mod id and the field's own key, and
                // that key is combined with the field's localizations.
                Object newKey = HookKeys.keyFor(key, field.key);
                new3.add(ModSettingField.copyWith(field, null, CollectionUtils.combine(newKey, field.localizations), 2047));
            }
            modSettings = new ModSettings(enabled3.page, new3);
        }

        ModManifest mod = new ModManifest(
            id, name, s2, replacements, requires, s,
            1,
            list5,
            map,
            emptyList,
            emptyList,
            modCompatibility,
            translatorLibraries,
            null,
            s3,
            false,
            list,
            emptyList,
            modSettings,
            EmptyMapHolder.INSTANCE,
            controls2,
            null
        );
        return new BuiltInMod(mod, enabled2);
    }

    public static final HookDeclaration createShadowHook(String id, long offset, HookBehavior behavior) {
        return new HookDeclaration(id, HookMechanism.SHADOWHOOK_UNIQUE, behavior, null,
            "libMBExpMobile.so", null, offset, null);
    }

    public static final HookDeclaration createDefaultShadowHook(String id, long offset) {
        return createShadowHook(id, offset, HookBehavior.CHAIN);
    }

    /**
     * Unlike the offset-based hooks, the library name goes in the fourth argument and the offset
     * is passed as a string.
     */
    public static final HookDeclaration createByteHookImport(String id, String symbol, String offset) {
        return new HookDeclaration(id, HookMechanism.BYTEHOOK_IMPORT, HookBehavior.CHAIN,
            "libMBExpMobile.so", symbol, offset, null, null);
    }

    /**
     * Patches are exclusive rather than chained, and carry the expected byte size.
     */
    public static final HookDeclaration createPatchHook(String id, long offset, int expectedByteSize) {
        return new HookDeclaration(id, HookMechanism.PATCH, HookBehavior.EXCLUSIVE, null,
            "libMBExpMobile.so", null, offset, expectedByteSize);
    }

    /**
     * Returns true only when this class was loaded by a BaseDexClassLoader that resolves the
     * RenderDoc layer library. Any other loader gives false.
     */
    public static final boolean hasRenderDocLayer() {
        ClassLoader classLoader = HookFactory.class.getClassLoader();
        BaseDexClassLoader dc = classLoader instanceof BaseDexClassLoader ? (BaseDexClassLoader) classLoader : null;
        String library = dc != null ? dc.findLibrary("VkLayer_GLES_RenderDoc") : null;
        return library != null;
    }

    /**
     * The default is stored as the text "true" or "false".
     */
    public static final ModSettingField createBoolOption(String key, String name, String description, boolean defaultValue) {
        return new ModSettingField(key, SettingType.BOOL, name, description,
            String.valueOf(defaultValue), null, null, null, 256, null, 3072);
    }

    public static final ModSettingField createStringOption(String key, String name, String description) {
        return new ModSettingField(key, SettingType.STRING, name, description,
            "", null, null, null, 256, null, 3072);
    }
}
