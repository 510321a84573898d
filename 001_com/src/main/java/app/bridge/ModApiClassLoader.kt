/*
 * Sends class names under the modapi package prefix to the host loader, and all other names
 * through ordinary parent delegation.
 */
package app.bridge

class ModApiClassLoader(
    private val hostClassLoader: ClassLoader,
    parent: ClassLoader?,
) : ClassLoader(parent) {
    override fun loadClass(name: String, resolve: Boolean): Class<*> =
        if (name.startsWith("com.telbeno.mbwarband.modapi.")) {
            hostClassLoader.loadClass(name)
        } else {
            super.loadClass(name, resolve)
        }
}
