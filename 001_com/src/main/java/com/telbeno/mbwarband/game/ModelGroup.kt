package com.telbeno.mbwarband.game

/**
 * The mesh names of one kind that no BRF provides; not a data class, so equality is by reference.
 */
class ModelGroup(val kind: String, val names: List<String>)
