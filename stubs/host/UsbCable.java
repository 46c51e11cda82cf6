package host;

// Stand-in for the USB cable and the system's USB accessory service: openAccessory() gives the
// app one end of a two-way Unix-domain socket whose other end is the car receiver stand-in, and
// requestPermission() keeps the request as an open permission dialog for the user to answer.

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

@Implements(UsbManager.class)
public class UsbCable extends ShadowUsbManager {
	/** The app's end, held so that it stays open while plugged in. */
	private static SocketChannel sAppEnd;
	private static UsbAccessory sPendingAccessory;
	private static PendingIntent sPendingPermission;

	/** Unplugs what an earlier run in this process left. */
	public static void reset() {
		ShadowUsbManager.reset();
		sAppEnd = null;
		sPendingAccessory = null;
		sPendingPermission = null;
	}

	/**
	 * Plugs a new cable in and returns the car's end of it.
	 */
	public static SocketChannel plug() throws IOException {
		Path dir = Files.createTempDirectory("usb");
		UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("cable"));
		try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
			server.bind(address);
			SocketChannel car = SocketChannel.open(address);
			sAppEnd = server.accept();
			Files.delete(dir.resolve("cable"));
			Files.delete(dir);
			return car;
		}
	}

	@Implementation
	@Override
	protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		if (!hasPermission(accessory)) {
			throw new SecurityException("User has not given permission to accessory " + accessory);
		}
		if (sAppEnd == null || !sAppEnd.isOpen()) {
			return null;
		}
		try {
			Field fd = sAppEnd.getClass().getDeclaredField("fd");
			fd.setAccessible(true);
			return new ParcelFileDescriptor((FileDescriptor) fd.get(sAppEnd));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
		sPendingAccessory = accessory;
		sPendingPermission = pi;
		Host.log("USB permission dialog open for " + accessory.getModel() + " (answer ok or cancel)");
	}

	/** True while a permission dialog is open. */
	public static boolean permissionAsked() {
		return sPendingPermission != null;
	}

	/**
	 * The user's answer to the open permission dialog.
	 */
	public void answerPermission(Context context, boolean granted) throws PendingIntent.CanceledException {
		if (granted) {
			grantPermission(sPendingAccessory);
		}
		Intent answer = new Intent();
		answer.putExtra(UsbManager.EXTRA_ACCESSORY, sPendingAccessory);
		answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
		PendingIntent pi = sPendingPermission;
		sPendingPermission = null;
		sPendingAccessory = null;
		pi.send(context, 0, answer);
	}
}
