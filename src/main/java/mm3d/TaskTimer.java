package mm3d;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Reads the phone's accelerometer every 50 ms. The offsets are the tilt away from lying flat,
 * about 90 units for 1 m/s² on each axis. The constructor throws where the phone has no
 * accelerometer.
 */
public final class TaskTimer {

	private static final int PERIOD = 50;
	private static final int SCALE = 90;

	private static Timer timer;
	private static TimerTask reader;
	private static int[] offsets = new int[3];

	private SensorConnection connection;

	public TaskTimer() throws IOException {
		SensorInfo[] sensors = SensorManager.findSensors("acceleration", null);
		if (sensors == null || sensors.length == 0) {
			throw new IOException("no accelerometer");
		}
		connection = (SensorConnection) Connector.open(sensors[0].getUrl());
		clear();
	}

	/**
	 * Forgets the last reading and reads on from now.
	 */
	public void clear() {
		cancel();
		if (timer == null) {
			timer = new Timer();
		}
		reader = new TimerTask() {
			public void run() {
				read();
			}
		};
		timer.schedule(reader, 0, PERIOD);
	}

	private synchronized void read() {
		try {
			Data[] data = connection.getData(1);
			int[] values = new int[3];
			for (int i = 0; i < 3 && i < data.length; i++) {
				values[i] = (int) (data[i].getDoubleValues()[0] * SCALE);
			}
			// lying flat the phone feels gravity on z alone
			synchronized (offsets) {
				offsets[0] = values[0];
				offsets[1] = values[1];
			}
		} catch (IOException e) {
		}
	}

	public static void getTilt(int[] out) {
		synchronized (offsets) {
			out[0] = offsets[0];
			out[1] = offsets[1];
			out[2] = 0;
		}
	}

	/**
	 * Stops reading and forgets the last reading.
	 */
	public static void cancel() {
		if (reader != null) {
			reader.cancel();
			reader = null;
		}
		synchronized (offsets) {
			offsets[0] = 0;
			offsets[1] = 0;
		}
	}

	public static void stopAll() {
		cancel();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
