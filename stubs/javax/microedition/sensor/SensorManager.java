/*
 * Stand-in for the JSR-256 sensor manager, which no registry serves. The
 * stand-in device has an accelerometer only when the system property
 * "sensor.tilt" is set ("x,y,z" in m/s2, e.g. "0,0,-9.8").
 */
package javax.microedition.sensor;

public class SensorManager {

    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (!"acceleration".equals(quantity) || System.getProperty("sensor.tilt") == null) {
            return new SensorInfo[0];
        }
        return new SensorInfo[] { new SensorInfo() {
            public String getUrl() {
                return "sensor:acceleration";
            }
        } };
    }
}
