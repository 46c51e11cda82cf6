package com.renvetro.ao2;

import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.renvetro.ao2.jvc.musicplay.MainActivity;
import com.renvetro.ao2.jvc.musicplay.R;
import com.renvetro.ao2.jvc.musicplay.service.AOAService;

import host.CarReceiver;
import host.Host;
import host.ServiceHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app started as a launcher tap starts it, with the car stand-in plugged in on request.
 */
public class AppRun {
	public final ActivityController<MainActivity> main;
	public CarReceiver car;
	private int mSeqNo = 0x100;

	private AppRun() {
		Host.install();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.pump(100);
	}

	public static AppRun start() {
		return new AppRun();
	}

	public static void setting(String key, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, on).commit();
	}

	public AppRun plug() throws Exception {
		car = Host.plug(false);
		// Connected once the car has been told the media channel is ready.
		waitFor(() -> linkConnected() && car.frames().stream().anyMatch(f -> f.channel == 0 && !f.isAck() && f.payload[0] == 0x22));
		Host.pump(200);
		return this;
	}

	public static AOAService service() {
		return ServiceHost.running(AOAService.class);
	}

	public static boolean linkConnected() {
		return service() != null && service().isAOAConnected();
	}

	public Fragment screen() {
		return main.get().getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The lines the debug screen lists, oldest first. */
	public List<LogItem> debugLog() {
		ListView list = (ListView) main.get().findViewById(android.R.id.list);
		List<LogItem> items = new ArrayList<LogItem>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add((LogItem) list.getAdapter().getItem(i));
		}
		return items;
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Host.pump(20);
		}
	}

	/** Pulls the cable and lets the link end, so that no thread outlives the test. */
	public void end() throws Exception {
		if (car != null) {
			Host.pull();
			waitFor(() -> service() == null || !linkConnected());
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("JKOTP")));
			Host.pump(300);
		}
	}

	/** A media-channel packet: start code, size, category, command, sequence number, payload, checksum. */
	public static byte[] packet(int cat, int cmd, int seqNo, byte... payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x55);
		out.write((cat == 4 ? 5 : 4) + payload.length);
		out.write(cat);
		if (cat == 4) {
			out.write(0);
		}
		out.write(cmd);
		out.write(seqNo >> 8);
		out.write(seqNo);
		out.write(payload, 0, payload.length);
		byte[] p = out.toByteArray();
		int sum = 0;
		for (int i = 1; i < p.length; i++) {
			sum += p[i];
		}
		out.write(-sum);
		return out.toByteArray();
	}

	public static byte[] int4(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/** The media-channel packets the car has got, oldest first. */
	public List<byte[]> media() {
		List<byte[]> packets = new ArrayList<byte[]>();
		for (CarReceiver.Frame f : car.frames()) {
			if (f.channel == 1 && !f.isAck()) {
				packets.add(f.payload);
			}
		}
		return packets;
	}

	/** Command id of a reply or notification: category 4 ones carry two bytes. */
	public static int command(byte[] p) {
		return p[2] == 4 ? p[4] & 0xFF : p[3] & 0xFF;
	}

	public static int seqNo(byte[] p) {
		int at = p[2] == 4 ? 5 : 4;
		return ((p[at] & 0xFF) << 8) | (p[at + 1] & 0xFF);
	}

	/** Payload of a reply or notification, without header and checksum. */
	public static byte[] payload(byte[] p) {
		int at = p[2] == 4 ? 7 : 6;
		byte[] out = new byte[p.length - at - 1];
		System.arraycopy(p, at, out, 0, out.length);
		return out;
	}

	/**
	 * The car sends a command and waits for count replies under its sequence number.
	 */
	public List<byte[]> ask(int count, int cat, int cmd, byte... payload) throws Exception {
		final int seqNo = ++mSeqNo;
		car.sendMedia(packet(cat, cmd, seqNo, payload));
		waitFor(() -> replies(seqNo).size() >= count);
		if (count == 0) {
			Host.pump(400);
		}
		return replies(seqNo);
	}

	public byte[] ask(int cat, int cmd, byte... payload) throws Exception {
		return ask(1, cat, cmd, payload).get(0);
	}

	private List<byte[]> replies(int seqNo) {
		List<byte[]> found = new ArrayList<byte[]>();
		for (byte[] p : media()) {
			if (seqNo(p) == seqNo && command(p) != 0x27) {
				found.add(p);
			}
		}
		return found;
	}
}
