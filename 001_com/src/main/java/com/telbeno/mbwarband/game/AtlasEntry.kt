/*
 * Holds an atlas file, its table file and a string id.
 */
package com.telbeno.mbwarband.game

import java.io.File

class AtlasEntry(val table: File, val atlas: File, val id: String)
