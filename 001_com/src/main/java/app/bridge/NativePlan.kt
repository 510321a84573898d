/*
 * Turns a mod launch plan and launcher settings into one big-endian binary blob for native code.
 * The layout is two fixed header ints, then config entries, then built-in mods with their hooks
 * and settings, then external mods with package details, hooks, exports, imports and settings.
 * Every string goes out as a byte count followed by UTF-8 bytes. Maps are written in sorted key
 * order, so equal input gives equal bytes. Any broken limit throws IllegalArgumentException
 * through require, and nothing is returned.
 */
package app.bridge

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * A key starts with a lowercase letter and joins lowercase alphanumeric runs with single '.', '_'
 * or '-', so "net.retry-count" matches but "Net" and "net..x" do not.
 */
val keyPattern = Regex("[a-z][a-z0-9]*(?:[._-][a-z0-9]+)*")

fun encode(plan: ModLaunchPlan, gameConfig: Map<String, String>): ByteArray {
    require(gameConfig.size <= 128) { "too many launcher configuration entries" }
    val output = ByteArrayOutputStream()
    DataOutputStream(output).use { stream ->
        stream.writeInt(0x4D465031)
        stream.writeInt(8)
        stream.writeInt(gameConfig.size)
        // The first bad key or value aborts the whole encode.
        gameConfig.toSortedMap().forEach { (key, value) ->
            require(keyPattern.matches(key)) { "invalid launcher configuration key '$key'" }
            require('\u0000' !in value) { "launcher configuration value contains NUL" }
            // Keys are capped at 128 UTF-8 bytes; values use the 4096-byte cap.
            stream.writeBoundedString(key, 128)
            stream.writeString(value)
        }
        stream.writeInt(plan.builtIns.size)
        plan.builtIns.forEach { planned ->
            val manifest = planned.mod.manifest
            stream.writeString(manifest.id)
            stream.writeString(manifest.version)
            // Disabled hooks are written in full, without ids, before the complete hook list.
            stream.writeBoolean(planned.enabled); stream.writeInt(planned.disabledHooks.size)
            planned.disabledHooks.forEach { hook ->
                stream.writeInt(hook.mechanism.code); stream.writeString(hook.callerLibrary.orEmpty())
                stream.writeString(hook.targetLibrary); stream.writeString(hook.symbol.orEmpty())
                // An absent offset or length is written as -1.
                stream.writeLong(hook.offset ?: -1); stream.writeInt(hook.length ?: -1)
            }
            // Uses data class equality, so a hook counts as disabled only if every field matches.
            stream.writeHooks(manifest.hooks) { hook -> hook !in planned.disabledHooks }
            stream.writeSettings(manifest.settings, planned.settings)
        }
        stream.writeInt(plan.externalMods.size)
        plan.externalMods.forEach { planned ->
            val installed = planned.installed; val manifest = installed.manifest
            stream.writeString(manifest.id); stream.writeString(manifest.version)
            stream.writeString(installed.packageSha256); stream.writeInt(installed.reviewStatus.code)
            stream.writeString(installed.objectFile.absolutePath); stream.writeString(planned.storagePath)
            stream.writeBoolean(manifest.gameBuilds.isNotEmpty())
            stream.writeBoolean(manifest.javaComponent != null)
            // External mods mark hooks disabled by id instead of by full declaration.
            stream.writeHooks(manifest.hooks) { hook -> hook.id !in planned.disabledHookIds }
            stream.writeInt(manifest.exports.size)
            manifest.exports.forEach(stream::writeString)
            // An import of symbols ["a", "b"] from one mod gives two (mod, symbol) pairs, so the
            // count below counts pairs.
            val imports = manifest.imports.flatMap { requirement ->
                requirement.symbols.map { requirement.mod to it }
            }
            stream.writeInt(imports.size)
            imports.forEach { (mod, symbol) -> stream.writeString(mod); stream.writeString(symbol) }
            stream.writeSettings(manifest.settings, planned.settings)
        }
    }
    // The size is checked only after everything is encoded; a blob over 2 MiB throws.
    return output.toByteArray().also {
        require(it.size <= 2 * 1024 * 1024) { "native mod plan is too large" }
    }
}

/**
 * Writes the hook count, then each hook's fields; isEnabled decides the final boolean.
 */
fun DataOutputStream.writeHooks(
    hooks: List<HookDeclaration>,
    isEnabled: (HookDeclaration) -> Boolean
) {
    writeInt(hooks.size)
    hooks.forEach { hook ->
        writeString(hook.id); writeInt(hook.mechanism.code); writeInt(hook.behavior.code)
        writeString(hook.callerLibrary.orEmpty()); writeString(hook.targetLibrary)
        writeString(hook.symbol.orEmpty()); writeLong(hook.offset ?: -1); writeInt(hook.length ?: -1)
        writeBoolean(isEnabled(hook))
    }
}

/**
 * Every value key must be declared in settings, so null settings with any value throws; an empty
 * map writes only 0.
 */
fun DataOutputStream.writeSettings(settings: ModSettings?, values: Map<String, String>) {
    writeInt(values.size)
    values.toSortedMap().forEach { (key, value) ->
        val field = settings?.fields?.firstOrNull { it.key == key }
            ?: throw IllegalArgumentException("undeclared setting '$key'")
        writeBoundedString(key, 128); writeInt(field.type.code); writeString(value)
    }
}

/**
 * The cap counts UTF-8 bytes, not chars, so "é" uses 2 bytes; an empty string writes just a zero
 * length.
 */
fun DataOutputStream.writeBoundedString(value: String, maximumBytes: Int) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    require(bytes.size <= maximumBytes) { "native plan string is too long" }
    writeInt(bytes.size); write(bytes)
}

fun DataOutputStream.writeString(value: String) {
    writeBoundedString(value, 4096)
}
