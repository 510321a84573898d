/*
 * One named touch button, its keyCode, position and size.
 */
package com.telbeno.mbwarband.game

data class TouchButtonLayout(val name: String, val keyCode: Int, val x: Int, val y: Int, val size: Int)
