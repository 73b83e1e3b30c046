/*
 * A callback that the settings activity uses to ask its preferences fragment to reset to defaults.
 */
package com.zenrario.lwpallah.screens;

public interface SettingsActivityRestoreDataListener {
    void restoreDefaultSettings();
}
