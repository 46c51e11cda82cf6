/*
 * Handles a USB accessory attach by logging what it finds, then starting AOAService and finishing
 * without showing any UI. onCreate stores itself in Utils.context and lists any USB devices from
 * UsbManager.getDeviceList through Utils.sendMessgUI. It then reads the UsbAccessory extra from
 * the launching intent. Which of two service actions it sends depends on whether an accessory
 * object was obtained.
 */
package com.renvetro.ao2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

import com.renvetro.ao2.core.Utils;
import com.renvetro.ao2.jvc.musicplay.service.AOAService;

import java.util.HashMap;
import java.util.Iterator;

/**
 * USB接続の開始を受け付けるアクティビティー
 *
 * 本アクティビティーは、ランチャからタップされることなく、
 * USBで接続されたときに起動される特別アクティビティ
 */
public final class USBAccessoryActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UsbAccessory lUsbAccessory = null;
        // Set before any message below, since several of the Utils.sendMessgUI calls take
        // Utils.context as their context.
        Utils.context = this;

        Log.w("AOA2", "USBAccessoryActivity->onCreate()");

        Intent lIntent = getIntent();
        if (lIntent != null)
        {
            // Only the accessory-attached action reads the extra. Any other action leaves
            // lUsbAccessory null and still reaches the service start below.
            if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(lIntent.getAction()))
            {

                UsbManager lUSBManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = lUSBManager.getDeviceList();
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                // Reports true or false depending on whether getDeviceList returned at least one
                // device.
                Utils.sendMessgUI(Utils.context, "USBAccessoryActivity() deviceList have device = " + deviceIterator.hasNext(), LogItem.MesgType.DBG_MESG);

                while (deviceIterator.hasNext())
                {
                    UsbDevice device = deviceIterator.next();
                    Utils.sendMessgUI(Utils.context, "USBAccessoryActivity() Device Name " + device.getDeviceName(), LogItem.MesgType.DBG_MESG);
                    Utils.sendMessgUI(Utils.context, "USBAccessoryActivity() Device ID " + device.getDeviceId(), LogItem.MesgType.DBG_MESG);
                }
                lUsbAccessory = lIntent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // This line is logged before the null check, so it appears even when the extra is
                // missing.
                Utils.sendMessgUI(Utils.context, "USBAccessoryActivity->onCreate() Found UsbAccessory", LogItem.MesgType.DBG_MESG);
                if (lUsbAccessory == null)
                {
                    Utils.sendMessgUI(this, "USBAccessoryActivity->onCreate() Found UsbAccessory but null", LogItem.MesgType.DBG_MESG);
                }
            }
            else
            {
                Utils.sendMessgUI(this, "USBAccessoryActivity->onCreate() NOT Found UsbAccessory", LogItem.MesgType.ERR_MESG);
            }
        }

        // サービスへ接続を通知する
        Intent lUsbIntent = new Intent();

        lUsbIntent.setClass(this, AOAService.class);
        // Without an accessory, the service gets the action ending in AOACONNECTED and no extra.
        // With one, it gets the action ending in AOACONNECTED_OBJ and the accessory under the
        // ACCESSORY key.
        if (lUsbAccessory == null)
        {
            lUsbIntent.setAction("com.renvetro.ao2.jvc.musicplay.action.AOACONNECTED");
            startService(lUsbIntent);
        }
        else
        {
            lUsbIntent.setAction("com.renvetro.ao2.jvc.musicplay.action.AOACONNECTED_OBJ");
            lUsbIntent.putExtra("ACCESSORY", lUsbAccessory);
            Utils.sendMessgUI(this, "USBAccessoryActivity->onCreate() start Service", LogItem.MesgType.DBG_MESG);
            startService(lUsbIntent);
        }

        //アクティビティーは不要なので、とりあえず・・・
        finish();
    }


}
