/*
 * Stand-in for the JSR-256 sensor data of one channel (axis), which no
 * registry serves: only the buffered values as doubles.
 */
package javax.microedition.sensor;

public interface Data {

    double[] getDoubleValues();
}
