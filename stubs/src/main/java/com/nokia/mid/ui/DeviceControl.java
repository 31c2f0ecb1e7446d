/*
 * Stand-in for the Nokia UI API's DeviceControl, which a Nokia phone supplies. It has no
 * light to drive, so it prints each change of level, for the backlight to be watched.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static int lastLevel = -1;

    public static void setLights(int num, int level) {
        if (level != lastLevel) {
            lastLevel = level;
            System.out.println("DeviceControl.setLights " + num + " " + level);
        }
    }
}
