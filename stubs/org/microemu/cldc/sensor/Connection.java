/*
 * Stand-in for a JSR-256 accelerometer in MicroEmulator, which no registry
 * serves: MicroEmulator opens "sensor:..." URLs through this class. The tilt
 * is read anew from the system property "sensor.tilt" ("x,y,z" in m/s2) on
 * every getData call; a missing or malformed value reads as 0,0,0.
 */
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Opens only the "acceleration" quantity, and only while "sensor.tilt" is set, with any "sensor:"
 * prefix and ";" parameters ignored. getData fills each of the three axes with bufferSize copies
 * of the one tilt parsed at that call, so, unlike a real JSR-256 sensor, the samples in one buffer
 * never vary over time.
 */
public class Connection implements ConnectionImplementation, SensorConnection {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        String quantity = name;
        if (quantity.startsWith("sensor:")) {
            quantity = quantity.substring("sensor:".length());
        }
        int semi = quantity.indexOf(';');
        if (semi >= 0) {
            quantity = quantity.substring(0, semi);
        }
        if (!"acceleration".equals(quantity)) {
            throw new ConnectionNotFoundException("no such sensor: " + name);
        }
        if (System.getProperty("sensor.tilt") == null) {
            throw new ConnectionNotFoundException("no accelerometer (sensor.tilt not set)");
        }
        return new Connection();
    }

    public Data[] getData(int bufferSize) {
        if (bufferSize < 1) {
            throw new IllegalArgumentException("bufferSize < 1");
        }
        double[] tilt = readTilt();
        Data[] result = new Data[3];
        for (int axis = 0; axis < 3; axis++) {
            final double[] values = new double[bufferSize];
            for (int i = 0; i < bufferSize; i++) {
                values[i] = tilt[axis];
            }
            result[axis] = new Data() {
                public double[] getDoubleValues() {
                    return values;
                }
            };
        }
        return result;
    }

    public void close() {
        // nothing to release
    }

    private static double[] readTilt() {
        double[] tilt = new double[3];
        String s = System.getProperty("sensor.tilt");
        if (s == null) {
            return tilt;
        }
        try {
            int start = 0;
            for (int i = 0; i < 3; i++) {
                int end = s.indexOf(',', start);
                if (i < 2 && end < 0) {
                    return new double[3];
                }
                if (i == 2) {
                    if (end >= 0) {
                        return new double[3];
                    }
                    end = s.length();
                }
                tilt[i] = Double.parseDouble(s.substring(start, end).trim());
                start = end + 1;
            }
        } catch (NumberFormatException e) {
            return new double[3];
        }
        return tilt;
    }
}
