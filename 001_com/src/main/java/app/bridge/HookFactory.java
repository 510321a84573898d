package app.bridge;

import dalvik.system.BaseDexClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

// Helpers that build mod settings, mod manifests and native hook declarations.
public final class HookFactory {

    public static final HookFactory INSTANCE = new HookFactory();
    public static final ArrayList entries = new ArrayList();
    public static final Set flags = Collections.emptySet();
    public static final List defaults = Collections.emptyList();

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
        List emptyList = Collections.emptyList();
        // Bit 4 defaults the version to "1.0.0", bit 8 the category to "Example Authors", and bit
        // 32 clears the optional library. Unset bits keep the caller's values.
        String s = (boolSetting & 4) != 0 ? "1.0.0" : version;
        String s2 = (boolSetting & 8) != 0 ? "Example Authors" : category;
        String s3 = (boolSetting & 32) != 0 ? null : optionalLibrary;
        boolean sha256 = (boolSetting & 256) != 0;
        Map map = (boolSetting & 1024) != 0 ? Collections.emptyMap() : translatorEngine;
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
        List list5 = sha256 ? Collections.singletonList("sha256:227a6834d1acb519781717d79095592f9d3931bff006e6c3e2c2cf9c48e74afe") : emptyList;

        // The replacement library names are the mods it requires.
        ModCompatibility modCompatibility = new ModCompatibility(
            list2, emptyList, list3, list4, emptyList, emptyList
        );

        // Settings stay null when bit 131072 is set or no settings were passed.
        ModSettings modSettings = null;
        if (enabled3 != null) {
            Iterable<ModSettingField> iterable = (Iterable<ModSettingField>) enabled3.getFields();
            List<ModSettingField> new3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            Iterator pairIterator = iterable.iterator();
            while (pairIterator.hasNext()) {
                ModSettingField field = (ModSettingField) pairIterator.next();
                // Each field's key is derived from both the mod id and the field's own key, and
                // the localizations kept under that key are added to the field's own.
                Map extraLocalizations = BuiltInSettingLocalizations.localizationsFor(id, field.getKey());
                new3.add(field.copy(field.getKey(), field.getType(), field.getLabel(), field.getDescription(), field.getDefaultValue(),
                    field.getMin(), field.getMax(), field.getStep(), field.getMaxLength(), field.getAdvanced(), field.getOptions(),
                    MapsKt.plus(field.getLocalizations(), extraLocalizations)));
            }
            modSettings = new ModSettings(new3, enabled3.getPage());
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
            Collections.emptyMap(),
            controls2,
            null
        );
        return new BuiltInMod(mod, enabled2);
    }

    public static final HookDeclaration createShadowHook(String id, long offset, HookBehavior behavior) {
        return new HookDeclaration(id, HookMechanism.FUNCTION, behavior, null,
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
        return new HookDeclaration(id, HookMechanism.IMPORT, HookBehavior.CHAIN,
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
            String.valueOf(defaultValue), null, null, null, 256);
    }

    public static final ModSettingField createStringOption(String key, String name, String description) {
        return new ModSettingField(key, SettingType.STRING, name, description,
            "", null, null, null, 256);
    }
}
