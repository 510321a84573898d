/*
 * Pairs a mod's manifest with one of its hooks, keyed "ownerId/hookId".
 */
package app.bridge

data class Claim(val owner: ModManifest, val hook: HookDeclaration) {
    val key: String = "${owner.id}/${hook.id}"
}
