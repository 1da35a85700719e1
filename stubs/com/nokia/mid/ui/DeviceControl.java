/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The vibrator
 * is a device, so each call prints one line saying what was asked.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int freq, long duration)
    {
        System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
    }

    public static void stopVibra()
    {
        System.out.println("DeviceControl.stopVibra()");
    }
}
