/*
 * Robolectric tests drive the app through AppRun and a CarReceiver. They cover the debug screen's
 * listing, colours, file log, per-type filters, buttons and status fields, and the Bluetooth
 * pairing that follows the car's pairing packet. Each test keeps its AppRun in app so tearDown can
 * pull the cable and wait for the link's threads to finish. Settings that pick the screen are
 * written before start; others are changed mid-test to alter behaviour.
 */
package com.renvetro.ao2;

import static com.renvetro.ao2.AppRun.command;
import static com.renvetro.ao2.AppRun.payload;
import static com.renvetro.ao2.AppRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renvetro.ao2.core.Utils;
import com.renvetro.ao2.jvc.musicplay.R;
import com.renvetro.ao2.jvc.musicplay.service.AOAService;

import host.CarReceiver;
import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Jobs 9 and 11: the debug screen, and Bluetooth auto-pairing asked for by the car.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugAndBluetoothTest {
	/**
	 * Matches the six bytes carAsksToPair places at offset 31.
	 */
	private static final String MAC = "00:11:22:AA:BB:CC";
	private AppRun app;

	@After
	public void tearDown() throws Exception {
		// end() only pulls the cable when a car was plugged, so runs without a car finish at once.
		if (app != null) {
			app.end();
		}
	}

	private AppRun debugScreen() {
		// Both flags are set before start so MainActivity opens the debug fragment, which the
		// assert checks.
		AppRun.setting("Pref_debug_key", true);
		AppRun.setting("Pref_debug_debugMesg_key", true);
		app = AppRun.start();
		assertTrue(app.screen() instanceof AOADebugFragment);
		return app;
	}

	private ListView list() {
		return (ListView) app.main.get().findViewById(android.R.id.list);
	}

	@Test
	public void theDebugScreenListsLinkMessagesInTheirColoursAndLogsThemToAFile() throws Exception {
		debugScreen().plug();
		// Waits for a received-message line, then expects a sent one to be listed too.
		waitFor(() -> app.debugLog().stream().anyMatch(i -> i.mMesgType == LogItem.MesgType.REV_MESG));
		assertTrue(app.debugLog().stream().anyMatch(i -> i.mMesgType == LogItem.MesgType.SND_MESG));
		int row = 0;
		// Finds the first debug-type row; the link messages are expected to include one.
		while (((LogItem) list().getAdapter().getItem(row)).mMesgType != LogItem.MesgType.DBG_MESG) {
			row++;
		}
		TextView data = (TextView) list().getAdapter().getView(row, null, list()).findViewById(R.id.twData);
		// Debug-type rows get text colour rgb(255,128,0) from the adapter's view.
		assertEquals(Color.rgb(0xff, 0x80, 0), data.getCurrentTextColor());
		// The file log is aoaLog.txt in external storage; each logged line ends with two spaces,
		// the item's data and a line separator.
		String logged = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "aoaLog.txt").toPath()));
		// Every line shown but the first ("Start") went to the file.
		for (LogItem item : app.debugLog().subList(1, app.debugLog().size())) {
			assertTrue(logged.contains("  " + item.data + System.lineSeparator()));
		}

		// Clear empties the adapter; the scroll toggle starts checked and flips on a click.
		app.main.get().findViewById(R.id.buttonClear).performClick();
		assertEquals(0, list().getAdapter().getCount());
		ToggleButton scroll = (ToggleButton) app.main.get().findViewById(R.id.toggleButtonScroll);
		assertTrue(scroll.isChecked());
		scroll.performClick();
		assertFalse(scroll.isChecked());
	}

	@Test
	public void messagesAreShownByTypeAndSetting() {
		debugScreen();
		Context context = app.main.get();
		for (LogItem.MesgType type : LogItem.MesgType.values()) {
			Utils.sendMessgUI(context, "first " + type, type);
		}
		// Pumping lets the posted messages reach the list before the settings change.
		Host.pump(50);
		// Hides received and sent lines and shows connection lines, as the second run of expected
		// texts shows.
		AppRun.setting("Pref_debug_rcvMesg_key", false);
		AppRun.setting("Pref_debug_sndMesg_key", false);
		AppRun.setting("Pref_debug_conMesg_key", true);
		for (LogItem.MesgType type : LogItem.MesgType.values()) {
			Utils.sendMessgUI(context, "then " + type, type);
		}
		Host.pump(50);
		// With the debug-message key off, even error lines stop being added.
		AppRun.setting("Pref_debug_debugMesg_key", false);
		Utils.sendMessgUI(context, "off", LogItem.MesgType.ERR_MESG);
		Host.pump(100);
		List<String> texts = new ArrayList<String>();
		for (LogItem item : app.debugLog()) {
			texts.add(item.data);
		}
		// By these expectations CON_MESG lines are hidden by default, while WARN, DBG and ERR
		// lines show under each setting tried until the debug key is off.
		assertEquals(List.of("Start", "first WARN_MESG", "first DBG_MESG", "first REV_MESG", "first SND_MESG", "first ERR_MESG",
				"then WARN_MESG", "then DBG_MESG", "then CON_MESG", "then ERR_MESG"), texts);
	}

	@Test
	public void theLogListEmptiesOnceItHoldsMoreThan5000Lines() {
		LogListAdapter adapter = new LogListAdapter(RuntimeEnvironment.getApplication(), new ArrayList<LogItem>());
		// 5001 lines are kept; adding one more leaves a single item.
		for (int i = 0; i < 5001; i++) {
			adapter.additem(new LogItem());
		}
		assertEquals(5001, adapter.getCount());
		adapter.additem(new LogItem());
		assertEquals(1, adapter.getCount());
	}

	@Test
	public void theDisconnectTestButtonSendsTheDisconnectRequest() throws Exception {
		debugScreen().plug();
		// buttonTest2 makes the app send a channel-0 frame starting with 0x08, after which the
		// link goes down.
		app.main.get().findViewById(R.id.buttonTest2).performClick();
		waitFor(() -> app.car.frames().stream().anyMatch(f -> f.channel == 0 && f.payload[0] == 0x08));
		waitFor(() -> !AppRun.linkConnected());
	}

	@Test
	public void theShutdownTestButtonShutsTheServiceDown() throws Exception {
		debugScreen().plug();
		app.main.get().findViewById(R.id.buttonTest).performClick();
		waitFor(() -> !AppRun.linkConnected());
		// In debug mode the main screen stays, on the debug screen.
		assertFalse(app.main.get().isFinishing());
		// Unlike buttonTest2, this ends the link without any channel-0 0x08 frame.
		assertFalse(app.car.frames().stream().anyMatch(f -> f.channel == 0 && f.payload[0] == 0x08));
	}

	@Test
	public void theTrackShuffleAndRepeatFieldsFillWhenTheCarAsks() throws Exception {
		debugScreen().plug();
		// Three category-4 requests, each waiting for one reply before the next.
		app.ask(4, 0x1E);
		app.ask(4, 0x2C);
		app.ask(4, 0x2F);
		Host.pump(100);
		// With no queue the index reads -1 and both modes 0.
		assertEquals("TrackIndex=-1", ((TextView) app.main.get().findViewById(R.id.textViewTrackIndex)).getText().toString());
		assertEquals("Shuffle=0", ((TextView) app.main.get().findViewById(R.id.textViewShuffle)).getText().toString());
		assertEquals("Repeat=0", ((TextView) app.main.get().findViewById(R.id.textViewRepeat)).getText().toString());
	}

	/** The car's AccessoryStatusNotification with its MAC and PIN 1234. */
	private void carAsksToPair() throws Exception {
		// 37-byte payload: byte 0 is 1, the PIN's ASCII bytes sit at 14 to 17, the MAC at 31 to
		// 36, and the rest are zero.
		byte[] p = new byte[37];
		p[0] = 1;
		System.arraycopy("1234".getBytes(), 0, p, 14, 4);
		byte[] mac = { 0x00, 0x11, 0x22, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC };
		System.arraycopy(mac, 0, p, 31, 6);
		// Sent as category 0, command 0x48, sequence 7; pumping gives the app time to start
		// discovery.
		app.car.sendMedia(AppRun.packet(0, 0x48, 7, p));
		Host.pump(400);
	}

	@Test
	public void theCarIsPairedWithItsPinAndItsProfilesAskedToConnect() throws Exception {
		app = AppRun.start().plug();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		carAsksToPair();
		// Discovery runs until the device is reported found, then stops and the PIN is set on it.
		assertTrue(adapter.isDiscovering());
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		Host.found(device);
		Host.pump(100);
		assertFalse(adapter.isDiscovering());
		assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
		// Once bonded, the headset profile is asked to connect the device.
		Host.bonded(device);
		Host.pump(100);
		assertTrue(Host.headset().getConnectedDevices().contains(device));
	}

	@Test
	public void aBondOnAPhoneWithoutTheHeadsetProfileStillEndsThePairing() throws Exception {
		app = AppRun.start();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Closing the headset proxy before plugging leaves the app without that profile.
		adapter.closeProfileProxy(BluetoothProfile.HEADSET, Host.headset());
		app.plug();
		carAsksToPair();
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		Host.found(device);
		Host.pump(100);
		Host.bonded(device);
		Host.pump(100);
		// Pairing still ends: no receiver for ACTION_FOUND remains registered.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
	}

	@Test
	public void noPairingStartsWhenAutoPairingIsOffOrTheCarIsAlreadyPaired() throws Exception {
		app = AppRun.start().plug();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With auto-pairing off, the pairing packet starts no discovery.
		AppRun.setting("Pref_auto_pairing_key", false);
		carAsksToPair();
		assertFalse(adapter.isDiscovering());
		AppRun.setting("Pref_auto_pairing_key", true);
		// Auto-pairing back on, but the MAC is already bonded, so still no discovery.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(MAC)));
		carAsksToPair();
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void bluetoothInitAndPairReachTheCarAsAccessoryStatus() throws Exception {
		app = AppRun.start().plug();
		Context context = RuntimeEnvironment.getApplication();
		// Two actions started in order; each leads to one command-0x46 packet to the car.
		context.startService(new Intent(context, AOAService.class).setAction(AOAService.ACTION_BLUETOOTH_INIT));
		context.startService(new Intent(context, AOAService.class).setAction(AOAService.ACTION_BLUETOOTH_PAIR));
		waitFor(() -> app.media().stream().filter(p -> command(p) == 0x46).count() == 2);
		List<byte[]> sent = new ArrayList<byte[]>();
		for (byte[] p : app.media()) {
			if (command(p) == 0x46) {
				sent.add(payload(p));
			}
		}
		// The first payload carries 4 and the second 2, in the order the actions were started.
		assertArrayEquals(new byte[] { 0, 0, 0, 4 }, sent.get(0));
		assertArrayEquals(new byte[] { 0, 0, 0, 2 }, sent.get(1));
	}
}
