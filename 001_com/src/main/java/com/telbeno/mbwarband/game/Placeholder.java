/*
 * Empty final class with no fields or methods, so it carries no state.
 */
package com.telbeno.mbwarband.game;

public final class Placeholder {
}
