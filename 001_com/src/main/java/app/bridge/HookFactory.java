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
    public static final BuiltInMod createBuiltInMod(
        final HookFactory hookFactory,
        String id,
        String name,
        String version,
        String author,
        String category,
        String group,
        String summary,
        List hooks,
        Map localizations,
        List exports,
        List requires,
        List incompatible,
        List loadAfter,
        boolean enabledByDefault,
        ModSettings settings,
        ModControls controls,
        int defaultsMask
    ) {
        List emptyList = Collections.emptyList();
        // Bit 4 defaults the version to "1.0.0", bit 8 the author to "Example Authors", and bit
        // 32 clears the group. Unset bits keep the caller's values.
        String resolvedVersion = (defaultsMask & 4) != 0 ? "1.0.0" : version;
        String resolvedAuthor = (defaultsMask & 8) != 0 ? "Example Authors" : author;
        String resolvedGroup = (defaultsMask & 32) != 0 ? null : group;
        boolean defaultGameBuilds = (defaultsMask & 256) != 0;
        Map resolvedLocalizations = (defaultsMask & 1024) != 0 ? Collections.emptyMap() : localizations;
        List resolvedExports = (defaultsMask & 4096) != 0 ? emptyList : exports;
        List resolvedRequires = (defaultsMask & 8192) != 0 ? emptyList : requires;
        List resolvedIncompatible = (defaultsMask & 16384) != 0 ? emptyList : incompatible;
        List resolvedLoadAfter = (defaultsMask & 32768) != 0 ? emptyList : loadAfter;
        // Bit 65536 forces the built-in mod's flag to true, whatever was passed.
        boolean resolvedEnabledByDefault = (defaultsMask & 65536) != 0 ? true : enabledByDefault;
        ModSettings resolvedSettings = (defaultsMask & 131072) != 0 ? null : settings;
        // Bit 524288 builds a fresh ModControls on each call, so separate configs don't share one
        // instance.
        ModControls resolvedControls = (defaultsMask & 524288) != 0 ? new ModControls() : controls;

        // Bit 256 adds one fixed sha256 entry to the manifest; without it the list is empty.
        List gameBuilds = defaultGameBuilds ? Collections.singletonList(ModManager.GAME_BUILD) : emptyList;

        // Only requires, incompatible and loadAfter can be given; the other lists stay empty.
        ModCompatibility modCompatibility = new ModCompatibility(
            resolvedRequires, emptyList, resolvedIncompatible, resolvedLoadAfter, emptyList, emptyList
        );

        // Settings stay null when bit 131072 is set or no settings were passed.
        ModSettings modSettings = null;
        if (resolvedSettings != null) {
            Iterable<ModSettingField> iterable = resolvedSettings.getFields();
            List<ModSettingField> fields = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            Iterator fieldIterator = iterable.iterator();
            while (fieldIterator.hasNext()) {
                ModSettingField field = (ModSettingField) fieldIterator.next();
                // Each field's key is derived from both the mod id and the field's own key, and
                // the localizations kept under that key are added to the field's own.
                Map extraLocalizations = BuiltInSettingLocalizations.localizationsFor(id, field.getKey());
                fields.add(field.copy(field.getKey(), field.getType(), field.getLabel(), field.getDescription(), field.getDefaultValue(),
                    field.getMin(), field.getMax(), field.getStep(), field.getMaxLength(), field.getAdvanced(), field.getOptions(),
                    MapsKt.plus(field.getLocalizations(), extraLocalizations)));
            }
            modSettings = new ModSettings(fields, resolvedSettings.getPage());
        }

        ModManifest mod = new ModManifest(
            id, name, resolvedAuthor, summary, category, resolvedVersion,
            1,
            gameBuilds,
            resolvedLocalizations,
            emptyList,
            emptyList,
            modCompatibility,
            hooks,
            null,
            resolvedGroup,
            false,
            resolvedExports,
            emptyList,
            modSettings,
            Collections.emptyMap(),
            resolvedControls,
            null
        );
        return new BuiltInMod(mod, resolvedEnabledByDefault);
    }

    public static final HookDeclaration createShadowHook(String id, long offset, HookBehavior behavior) {
        return new HookDeclaration(id, HookMechanism.FUNCTION, behavior, null,
            "libMBExpMobile.so", null, offset, null);
    }

    public static final HookDeclaration createDefaultShadowHook(String id, long offset) {
        return createShadowHook(id, offset, HookBehavior.CHAIN);
    }

    /**
     * Unlike the offset-based hooks, the game library goes in the fourth argument, as the caller,
     * and the hook names the target library and symbol instead of an offset.
     */
    public static final HookDeclaration createByteHookImport(String id, String targetLibrary, String symbol) {
        return new HookDeclaration(id, HookMechanism.IMPORT, HookBehavior.CHAIN,
            "libMBExpMobile.so", targetLibrary, symbol, null, null);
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
