/*
 * Stand-in for the Nokia UI API's DirectGraphics: GameScreen only keeps a reference to it.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
}
