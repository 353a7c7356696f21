/*
 * Stand-in for the JSR-256 sensor connection, which no registry serves:
 * getData returns one Data per axis (x, y, z).
 */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {

    Data[] getData(int bufferSize) throws java.io.IOException;
}
