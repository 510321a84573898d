package com.telbeno.mbwarband.game

import java.io.File

/**
 * A module as the resource scan sees it: its folder, the module it builds on, the folder of the
 * game's common resources, and the lowercased names of the resources the game has built in.
 */
class WarbandModule(val root: File, val backend: File?, val modManager: File?, val commonResources: Set<String>)
