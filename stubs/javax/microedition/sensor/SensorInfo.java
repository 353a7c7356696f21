/*
 * Stand-in for the JSR-256 sensor description, which no registry serves:
 * only the URL used to open the sensor.
 */
package javax.microedition.sensor;

public interface SensorInfo {

    /** "sensor:acceleration" for the stand-in accelerometer. */
    String getUrl();
}
