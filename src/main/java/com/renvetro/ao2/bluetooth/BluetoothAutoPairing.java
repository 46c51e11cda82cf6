/*
 * Finds a Bluetooth device by its six-byte MAC address, bonds with it using a given PIN, and then
 * connects its headset and A2DP profiles. init must run first: it stores the Context that every
 * later call uses and asks the adapter for both profile proxies, which a listener fills in
 * asynchronously. The public startPairing registers mReceiver and starts discovery. When the
 * receiver sees the matching address, it cancels discovery and calls the private startPairing to
 * set the PIN and create the bond. Once the bond reports BOND_BONDED, the receiver invokes the
 * hidden connect methods on both proxies and unregisters itself, and release tears down what
 * remains.
 */
package com.renvetro.ao2.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renvetro.ao2.LogItem;
import com.renvetro.ao2.core.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothAutoPairing {
    /**
     * Preference that turns auto pairing off; when it was never stored, the lookup defaults to
     * true, so pairing is allowed.
     */
    private static final String PREF_AUTO_PAIRING_KEY = "Pref_auto_pairing_key";
    /**
     * Set once a matching ACTION_FOUND arrives during a discovery run and reset when a new run
     * starts, so each run triggers pairing at most once.
     */
    private boolean mDeviceFound;
    /**
     * Target address that isMatchDevice compares against; the public startPairing replaces this
     * array with the caller's before discovery begins.
     */
    private byte[] mBTMacAddress = new byte[6];
    /**
     * PIN kept between the public startPairing and the receiver, which passes it on once the
     * device is found.
     */
    private String mPin;
    /**
     * Null until init runs; startPairing, release and the receiver all call through it.
     */
    private Context mContext = null;
    Class<?> mBTDeviceInstance = null;

    /**
     * Fills mBluetoothHeadset and mBluetoothA2dp when the adapter delivers each proxy, and nulls
     * them on disconnect.
     */
    private BluetoothProfile.ServiceListener mProfileListener = null;
    private BluetoothHeadset mBluetoothHeadset = null;
    private BluetoothA2dp mBluetoothA2dp = null;
    private static final String ACTION_BT_PAIRING =
            "android.bluetooth.device.action.PAIRING_REQUEST";
    private static final String EXTRA_PAIRING_VARIANT =
            "android.bluetooth.device.extra.PAIRING_VARIANT";


    /**
     * Fills bytes 1 to 5 with fixed values and leaves byte 0 at zero; the public startPairing
     * overwrites the whole array.
     */
    public BluetoothAutoPairing() {
        mBTMacAddress[1] = (byte) 0x08;
        mBTMacAddress[2] = (byte) 0xE0;
        mBTMacAddress[3] = (byte) 0x4B;
        mBTMacAddress[4] = (byte) 0xA2;
        mBTMacAddress[5] = (byte) 0xB7;

        mDeviceFound = false;
        mProfileListener = null;
        mBluetoothHeadset = null;
        mBluetoothA2dp = null;
    }


    /**
     * A return of true means discovery was started, not that a bond exists; the bond is set up
     * later from mReceiver.
     */
    public boolean startPairing(byte[] i_pDeviceMACAddr, String i_sPinCode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean autoPairingSetting = sp.getBoolean(PREF_AUTO_PAIRING_KEY, true);
        if (autoPairingSetting == false) {
            return false;
        }

        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        /** Bluetooth ON? */
        if (!btAdapter.isEnabled()) {
            Utils.sendMessgUI(Utils.context, "startPairing() Bluetooth OFF", LogItem.MesgType.ERR_MESG);
            return false;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // The receiver is registered before discovery starts, so no ACTION_FOUND for this run can
        // arrive unheard.
        mContext.registerReceiver(mReceiver, filter);

        // The caller's array is kept rather than copied, so changing it afterwards changes what
        // the receiver matches.
        mBTMacAddress = i_pDeviceMACAddr;
        mPin = i_sPinCode;

        // A discovery already running is cancelled and the found flag cleared, so the new run
        // begins with no earlier match.
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }
        mDeviceFound = false;
        btAdapter.startDiscovery();

        // Builds the address as colon-separated uppercase hex for the log only; for example {0x0A,
        // (byte) 0xF5} gives "0A:F5". The PIN is masked.
        StringBuilder sb = new StringBuilder();
        for (byte b : mBTMacAddress) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b));
        }

        Utils.sendMessgUI(Utils.context, "startPairing() success with MAC=" + sb.toString() + " PIN=****", LogItem.MesgType.DBG_MESG);
        return true;
    }

    /**
     * mContext is stored even when this returns false, which happens when Bluetooth is off or the
     * class lookup fails.
     */
    public boolean init(Context context) {
        mContext = context;
        /** Get BT Adapter */
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        /** Bluetooth ON? */
        if (!btAdapter.isEnabled()) return false;

        /** Create Class instance */
        try {
            mBTDeviceInstance = Class.forName(BluetoothDevice.class.getCanonicalName());

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        Utils.sendMessgUI(Utils.context, "init Bluetooth success", LogItem.MesgType.DBG_MESG);
        Utils.toastMesg("Init Bluetooth success");
        // Both proxies arrive asynchronously, so for a while after init returns the proxy fields
        // can still be null.
        mProfileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                } else if (profile == BluetoothProfile.A2DP) {
                    mBluetoothA2dp = (BluetoothA2dp) proxy;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = null;
                } else if (profile == BluetoothProfile.A2DP) {
                    mBluetoothA2dp = null;
                }
            }
        };
        // One listener serves both requests; the profile id passed to its callbacks tells which
        // field to set.
        btAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
        btAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
        return true;
    }

    /**
     * Clears the found flag, unregisters the receiver if a pairing left it registered, and closes
     * the profile proxies.
     */
    public void release() {
        mDeviceFound = false;
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // not registered: no pairing was started, or it ended with the bond
        }
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        btAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
    }

    /**
     * Private method to start pairing and send PIN to remote device
     */
    private boolean startPairing(BluetoothDevice i_pDevice, String strPsw) {
        // Stays false unless createBond reports success; exceptions from the helpers are logged
        // and leave it false.
        boolean blRet = false;
        /** Get BT Adapter */
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        /** Bluetooth ON? */
        if (!btAdapter.isEnabled()) return blRet;

        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mReceiver, filter);

        // This branch runs when the device is not yet bonded.
        if (i_pDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            try {
                // The PIN is handed over before bonding is requested.
                BluetoothUtils.setPin(i_pDevice.getClass(), i_pDevice, strPsw);

                if (BluetoothUtils.createBond(i_pDevice.getClass(), i_pDevice)) {
                    blRet = true;
                    Utils.sendMessgUI(Utils.context, "start Pairing", LogItem.MesgType.DBG_MESG);
                } else {
                    Utils.sendMessgUI(Utils.context, "start Pairing FAIL ", LogItem.MesgType.ERR_MESG);
                }
            } catch (Exception e) {
                Utils.sendMessgUI(Utils.context, "start Pairing Error " + e.getMessage(), LogItem.MesgType.ERR_MESG);
            }
        } else {
            // For a device already bonded, createBond runs, then setPin, then createBond again,
            // and only the second createBond decides the result.
            try {
                BluetoothUtils.createBond(i_pDevice.getClass(), i_pDevice);
                BluetoothUtils.setPin(i_pDevice.getClass(), i_pDevice, strPsw);
                if (BluetoothUtils.createBond(i_pDevice.getClass(), i_pDevice)) {
                    blRet = true;
                    Utils.sendMessgUI(Utils.context, "start Pairing", LogItem.MesgType.DBG_MESG);
                } else {
                    Utils.sendMessgUI(Utils.context, "start Pairing FAIL ", LogItem.MesgType.ERR_MESG);
                }
            } catch (Exception e) {
                Utils.sendMessgUI(Utils.context, "start Pairing Error " + e.getMessage(), LogItem.MesgType.ERR_MESG);
            }
        }
        return blRet;
    }

    /**
     * Handles discovery progress and bond changes for the target device only; broadcasts are
     * delivered on the main thread.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                // Further ACTION_FOUND broadcasts can arrive before cancelDiscovery takes effect;
                // the flag keeps a second match from starting another bond.
                if (mDeviceFound == false) {
                    BluetoothDevice pDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (isMatchDevice(pDevice)) {
                        mDeviceFound = true;
                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        // Discovery is stopped before bonding begins.
                        btAdapter.cancelDiscovery();
                        boolean blRet = startPairing(pDevice, mPin);

                        if (blRet == true) {
                            Utils.toastMesg("Start BT Pairing Successful");
                        } else {
                            Utils.toastMesg("Start BT Pairing failed");
                        }

                        Utils.sendMessgUI(Utils.context, "Found car receiver", LogItem.MesgType.DBG_MESG);
                    }
                }

            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                Utils.sendMessgUI(Utils.context, "Start searching car receiver", LogItem.MesgType.DBG_MESG);
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {

                Utils.sendMessgUI(Utils.context, "End search car receiver", LogItem.MesgType.DBG_MESG);
            } else if (intent.getAction().equals(ACTION_BT_PAIRING)) {
                int nVarient = intent.getIntExtra(EXTRA_PAIRING_VARIANT, -1);
                Utils.sendMessgUI(Utils.context, "varient=" + nVarient, LogItem.MesgType.DBG_MESG);
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice pDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing state extra reads as BOND_NONE, which falls through both branches
                // below and does nothing.
                int nBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                // Bond changes for any other address are ignored.
                if (isMatchDevice(pDevice)) {
                    if (nBondState == BluetoothDevice.BOND_BONDING) {
                        Utils.toastMesg("Detected BT Pairing started");
                    } else if (nBondState == BluetoothDevice.BOND_BONDED) {
                        // Connect the hidden HFP and A2DP profile connect methods via reflection
                        try {
                            // connect(BluetoothDevice) is looked up by reflection on the headset
                            // proxy. The proxy stays null until onServiceConnected has fired for
                            // HEADSET; invoking on null throws NullPointerException and skips it.
                            Method connect = BluetoothHeadset.class.getDeclaredMethod("connect", BluetoothDevice.class);
                            connect.invoke(mBluetoothHeadset, pDevice);
                            Utils.toastMesg("START HFP.... with " + pDevice.getAddress());
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }


                        try {
                            // A2DP gets its own try block, so a failed headset connect does not
                            // stop this one; a null proxy ends it the same way.
                            Method connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
                            connect.invoke(mBluetoothA2dp, pDevice);
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }


                        // Stops listening once bonded; release tolerates the receiver no longer
                        // being registered.
                        mContext.unregisterReceiver(mReceiver);
                    }
                }
            }
        }
    };


    /**
     * Asks the system to show a PIN pairing request for the device; FLAG_ACTIVITY_NEW_TASK is
     * needed because the activity is started from a Context that may not be an Activity.
     */
    public void pairDevice(BluetoothDevice pDevice) {
        String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
        String EXTRA_DEVICE = "android.bluetooth.device.extra.DEVICE";
        String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

        Intent intent = new Intent(ACTION_PAIRING_REQUEST);
        intent.putExtra(EXTRA_DEVICE, pDevice);
        int PAIRING_VARIANT_PIN = 2;
        intent.putExtra(EXTRA_PAIRING_VARIANT, PAIRING_VARIANT_PIN);


        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.context.startActivity(intent);

    }

    /**
     * Formats mBTMacAddress the same way as the log string, for example {0x0A, 0x1B, 0x2C, 0x3D,
     * 0x4E, (byte) 0xF5} becomes "0A:1B:2C:3D:4E:F5". The comparison ignores case, so a lowercase
     * address from the device also matches.
     */
    private boolean isMatchDevice(BluetoothDevice pDevice) {
        StringBuilder sb = new StringBuilder();
        for (byte b : mBTMacAddress) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b));
        }
        String sDeviceMacAddr = pDevice.getAddress();

        return (sDeviceMacAddr.equalsIgnoreCase(sb.toString()));


    }


    /**
     * Returns the first bonded device whose address equals the formatted string exactly, character
     * for character; it returns null when Bluetooth is off or no bonded device matches. Discovery
     * is not used.
     */
    public BluetoothDevice findPairedDevice(byte[] i_pDeviceMACAddr) {

        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        /** Bluetooth ON? */
        if (!btAdapter.isEnabled()) return null;

        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

        StringBuilder sb = new StringBuilder();
        for (byte b : i_pDeviceMACAddr) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b));
        }

        for (BluetoothDevice pDevice : pairedDevices) {
            String sDeviceMacAddr = pDevice.getAddress();
            if ((sDeviceMacAddr.contentEquals(sb))) {
                return pDevice;
            }

        }
        return null;
    }


}
