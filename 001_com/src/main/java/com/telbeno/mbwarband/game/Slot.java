/*
 * An abstract base with no members, extended by slot types such as CustomSlot.
 */
package com.telbeno.mbwarband.game;

public abstract class Slot {}
