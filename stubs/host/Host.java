package host;

// The host's part that Android itself would do around the app: it sets up the stand-ins (media
// library, player durations, Bluetooth adapter), reports what the Bluetooth stack finds and bonds, plugs the car receiver stand-in in through the
// USB cable stand-in with the system's attach intent, pulls it out with the detach broadcast,
// and runs the main looper in step with real time.

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.renvetro.ao2.USBAccessoryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Host {
	private static UsbAccessory sAccessory;
	private static CarReceiver sCar;
	private static BluetoothHeadset sHeadset;

	private Host() {
	}

	public static void log(String line) {
		System.out.println(line);
	}

	/**
	 * Sets up the stand-ins before the app starts: the media library with each song's duration
	 * for the player, and a Bluetooth adapter that is on, with headset and A2DP profiles.
	 */
	public static void install() {
		ServiceHost.reset();
		UsbCable.reset();
		Application app = RuntimeEnvironment.getApplication();
		MediaLibrary library = Robolectric.setupContentProvider(MediaLibrary.class, "media");
		for (Map.Entry<Long, Integer> song : library.durations().entrySet()) {
			ShadowMediaPlayer.addMediaInfo(
					DataSource.toDataSource(app, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getKey())),
					new ShadowMediaPlayer.MediaInfo(song.getValue(), 0));
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		sHeadset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, sHeadset);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
		sAccessory = null;
		sCar = null;
	}

	/**
	 * Plugs the car in. With ask, the attach intent carries no accessory, so the app looks it up
	 * in UsbManager and asks the user's permission; otherwise the system has granted it.
	 */
	public static CarReceiver plug(boolean ask) throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		sAccessory = new UsbAccessory("Car Audio", "JKOTP Receiver", "car receiver stand-in", "1.0", "", "0001");
		UsbCable usb = (UsbCable) Shadow.extract(app.getSystemService(Context.USB_SERVICE));
		usb.setAttachedUsbAccessory(sAccessory);
		if (!ask) {
			usb.grantPermission(sAccessory);
		}
		sCar = new CarReceiver(UsbCable.plug());
		sCar.start();
		Intent attach = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setClass(app, USBAccessoryActivity.class);
		if (!ask) {
			attach.putExtra(UsbManager.EXTRA_ACCESSORY, sAccessory);
		}
		Robolectric.buildActivity(USBAccessoryActivity.class, attach).create().destroy();
		return sCar;
	}

	/** Pulls the cable out: the system's detach broadcast, and the link is cut. */
	public static void pull() throws IOException {
		if (sAccessory == null) {
			return;
		}
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, sAccessory));
		((UsbCable) Shadow.extract(app.getSystemService(Context.USB_SERVICE))).setAttachedUsbAccessory(null);
		sCar.close();
		sAccessory = null;
	}

	/** The phone's Bluetooth stack finds the device nearby; it accepts a bond asked of it. */
	public static void found(BluetoothDevice device) {
		shadowOf(device).setCreatedBond(true);
		RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/** The bond with the device completes: it joins the adapter's bonded devices. */
	public static void bonded(BluetoothDevice device) {
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
	}

	/** The headset profile the app asks to connect a bonded car. */
	public static BluetoothHeadset headset() {
		return sHeadset;
	}

	public static CarReceiver car() {
		return sCar;
	}

	/**
	 * Runs the main looper for ms of real time, moving its clock along.
	 */
	public static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		long last = System.currentTimeMillis();
		do {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		} while (last < end);
	}
}
