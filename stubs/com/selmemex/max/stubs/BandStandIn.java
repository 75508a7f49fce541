/*
 * Each band in the shared IN_RANGE list is matched to a socket by address, ignoring case, and one
 * daemon thread per link serves it. The thread splits incoming ASCII at each ']', logs the command
 * and answers it, sending the answer in pieces 50 ms apart when asked to. reset stops every link
 * thread and empties the list.
 */
package com.selmemex.max.stubs;

import android.bluetooth.BluetoothSocket;

import com.selmemex.max.global.Global;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the wristband, a device (not app code). On the RFCOMM socket that the app opens to
 * its address it reads the app's text commands, keeps a log of them, and answers as the band does:
 * [A1] to A0, the record it holds for B0@n or C0@n ([B1@n@...] or [C01@n@...]) or [ERROR@5] where
 * it holds none, [D1] to D0, [E1] to E0 and [F1] to F0. It holds only the records it is given.
 */
public class BandStandIn {

	private static final List<BandStandIn> IN_RANGE = new CopyOnWriteArrayList<BandStandIn>();

	private final String address;
	private final Map<Integer, String> activityRecords = new HashMap<Integer, String>();
	private final Map<Integer, String> sleepRecords = new HashMap<Integer, String>();
	private final List<String> commands = new CopyOnWriteArrayList<String>();
	private volatile boolean silent = false;
	private volatile int answerPieces = 1;
	private volatile boolean refusing = false;
	private volatile boolean stopped = false;
	private volatile Thread linkThread;

	public BandStandIn(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return Global.DEVICE_NAME;
	}

	/** Activity record n: "yyyyMMdd@HHmm,x,steps,steps;...". */
	public void putActivityRecord(int n, String record) {
		activityRecords.put(n, record);
	}

	/** Sleep record n: "yyyyMMdd@HH:mm-HH:mm@HHmm,x,score;...". */
	public void putSleepRecord(int n, String record) {
		sleepRecords.put(n, record);
	}

	/** A silent band reads and logs the commands but never answers. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** Each answer then goes out in that many pieces, a moment apart. */
	public void setAnswerPieces(int answerPieces) {
		this.answerPieces = answerPieces;
	}

	/** A refusing band is found by a scan but takes no link: the app's connect fails. */
	public void setRefusing(boolean refusing) {
		this.refusing = refusing;
	}

	/** The commands the band got, in order, each as "[...]". */
	public List<String> getCommands() {
		return new ArrayList<String>(commands);
	}

	public boolean isLinked() {
		Thread thread = linkThread;
		return thread != null && thread.isAlive();
	}

	public void comeInRange() {
		IN_RANGE.add(this);
	}

	public void leaveRange() {
		IN_RANGE.remove(this);
	}

	static List<BandStandIn> inRange() {
		return IN_RANGE;
	}

	/** Takes every band out of range and ends its link. */
	static void reset() {
		for (BandStandIn band : IN_RANGE) {
			band.stopped = true;
		}
		IN_RANGE.clear();
	}

	/** The app opened a socket to the address: the band there plays the other end, or none answers. */
	static void link(String address, final BluetoothSocket socket) {
		for (final BandStandIn band : IN_RANGE) {
			if (band.address.equalsIgnoreCase(address) && !band.refusing) {
				band.linkThread = new Thread("band " + address) {
					@Override
					public void run() {
						band.serve(socket);
					}
				};
				band.linkThread.setDaemon(true);
				band.linkThread.start();
				return;
			}
		}
		try {
			// no band takes the link: the host's socket, once closed, fails connect() with an IOException
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** One thread reads and answers for the whole link, so the pipes stay alive; it ends once the app closes the socket. */
	private void serve(BluetoothSocket socket) {
		ShadowBluetoothSocket shadowSocket = shadowOf(socket);
		InputStream fromApp = shadowSocket.getOutputStreamSink();
		OutputStream toApp = shadowSocket.getInputStreamFeeder();
		StringBuilder pending = new StringBuilder();
		boolean connected = false;
		try {
			while (!stopped && !(connected && !socket.isConnected())) {
				connected |= socket.isConnected();
				int available = fromApp.available();
				if (available == 0) {
					Thread.sleep(5);
					continue;
				}
				byte[] buffer = new byte[available];
				int read = fromApp.read(buffer);
				pending.append(new String(buffer, 0, read, StandardCharsets.US_ASCII));
				int end;
				while ((end = pending.indexOf("]")) >= 0) {
					String command = pending.substring(0, end + 1);
					pending.delete(0, end + 1);
					commands.add(command);
					String answer = answer(command);
					if (answer != null && !silent) {
						send(toApp, answer);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private String answer(String command) {
		String[] parts = command.substring(command.indexOf('[') + 1, command.length() - 1).split("@");
		if (parts[0].equals("A0")) {
			return "[A1]";
		} else if (parts[0].equals("B0")) {
			String record = activityRecords.get(Integer.valueOf(parts[1]));
			return record == null ? "[ERROR@5]" : "[B1@" + parts[1] + "@" + record + "]";
		} else if (parts[0].equals("C0")) {
			String record = sleepRecords.get(Integer.valueOf(parts[1]));
			return record == null ? "[ERROR@5]" : "[C01@" + parts[1] + "@" + record + "]";
		} else if (parts[0].equals("D0")) {
			return "[D1]";
		} else if (parts[0].equals("E0")) {
			return "[E1]";
		} else if (parts[0].equals("F0")) {
			return "[F1]";
		}
		return "[ERROR@1]";
	}

	private void send(OutputStream toApp, String answer) throws IOException, InterruptedException {
		byte[] bytes = answer.getBytes(StandardCharsets.US_ASCII);
		int pieces = answerPieces;
		for (int i = 0; i < pieces; i++) {
			if (i > 0) {
				Thread.sleep(50);
			}
			int from = bytes.length * i / pieces;
			toApp.write(bytes, from, bytes.length * (i + 1) / pieces - from);
			toApp.flush();
		}
	}
}
