package eu.welvavio.androidemu.gbcdroid;

import eu.welvavio.game.gameba.activities.GamePreferences;

/**
 * Settings screen of the GB/GBC player, which runs on the same manager and settings as the GBA
 * one, so it is the same screen.
 */
public class EmulatorSettings extends GamePreferences {
}
