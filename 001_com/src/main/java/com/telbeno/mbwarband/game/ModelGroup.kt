package com.telbeno.mbwarband.game

/**
 * list may be null; not a data class, so equality is by reference.
 */
internal class ModelGroup(val kind: String, val list: List<String>?)
