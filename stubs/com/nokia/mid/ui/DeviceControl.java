/*
 * Stand-in for the Nokia UI device control, which no registry serves: on the
 * phone setLights keeps the backlight on; here it only remembers the level.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static int lastLevel;

    public static void setLights(int num, int level) {
        lastLevel = level;
    }
}
