/*
 * Wraps an opened USB accessory as a Connection. The constructor opens the accessory through
 * UsbManager and builds an input and an output stream over the same file descriptor. The getters
 * hand those streams out, and close() shuts both streams and then the descriptor.
 */
package com.renvetro.ao2.core;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection over an opened USB accessory: one stream from the car, one to it.
 */
public class UsbConnection extends Connection {
	private ParcelFileDescriptor mFileDescriptor;
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;

	/**
	 * @throws IllegalArgumentException when the accessory cannot be opened
	 */
	public UsbConnection(UsbManager usbManager, UsbAccessory accessory, UsbDevice device) {
		if (usbManager == null || accessory == null) {
			throw new IllegalArgumentException("no accessory to open");
		}
		mFileDescriptor = usbManager.openAccessory(accessory);
		// A null descriptor is turned into the same exception type as missing arguments, so
		// callers handle one kind of failure.
		if (mFileDescriptor == null) {
			throw new IllegalArgumentException("openAccessory() failed for " + accessory);
		}
		// Both streams share one descriptor, so reads and writes go over the same accessory
		// channel.
		FileDescriptor fd = mFileDescriptor.getFileDescriptor();
		mInputStream = new FileInputStream(fd);
		mOutputStream = new FileOutputStream(fd);
	}

	@Override
	public void close() throws IOException {
		try {
			mInputStream.close();
			mOutputStream.close();
		} finally {
			// Closed in finally, so the descriptor is released even if closing a stream throws.
			mFileDescriptor.close();
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return mInputStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return mOutputStream;
	}
}
