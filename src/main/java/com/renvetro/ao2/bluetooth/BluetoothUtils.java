/*
 * Looks up hidden bonding methods by name on the given class through reflection, invokes them on
 * the device and returns the boolean each call yields.
 */
package com.renvetro.ao2.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Bonding calls made through reflection on the device's class.
 */
public class BluetoothUtils {

	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
		Method setPinMethod = btClass.getMethod("setPin", byte[].class);
		// The PIN is trimmed and passed as its UTF-8 bytes; a missing method or failed call
		// surfaces as the thrown exception.
		return (Boolean) setPinMethod.invoke(btDevice, new Object[] { pin.trim().getBytes("UTF-8") });
	}

	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		return (Boolean) createBondMethod.invoke(btDevice);
	}
}
