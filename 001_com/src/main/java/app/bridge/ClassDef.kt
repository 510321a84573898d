/*
 * Summarizes one Dex class: its name, supertypes, declared member signatures and native flag.
 */
package app.bridge

class ClassDef(
    val className: String,
    val supertypes: ArrayList<String>,
    val declared: Set<String>,
    val hasNativeMethods: Boolean
)
