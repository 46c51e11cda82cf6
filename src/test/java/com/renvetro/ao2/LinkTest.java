/*
 * Drives the app under Robolectric against the car end of the USB link. AppRun starts the main
 * screen, and plug or Host.plug connects the car. Each test then reads the frames the car
 * recorded, sends its own packets, or polls with waitFor until the app reacts. Control traffic is
 * compared as short hex strings from control(), so handshake order, disconnects, pings and resends
 * are asserted exactly. Host.pump runs the main looper for real time before checks that something
 * did not happen.
 */
package com.renvetro.ao2;

import static com.renvetro.ao2.AppRun.linkConnected;
import static com.renvetro.ao2.AppRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import com.renvetro.ao2.core.Utils;
import com.renvetro.ao2.core.jkotp.JKOTPLink;
import com.renvetro.ao2.jvc.musicplay.HowtoFragment;
import com.renvetro.ao2.jvc.musicplay.MusicFragment;
import com.renvetro.ao2.jvc.musicplay.R;

import host.CarReceiver;
import host.Host;
import host.UsbCable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 1, 2, 3, 8, 13 and 14: the link to the car, kept and ended, and the car's plain queries.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	private AppRun app;

	/**
	 * app stays null in the max-payload test, which never starts the app, and also when start
	 * throws, so end is skipped in those cases.
	 */
	@After
	public void tearDown() throws Exception {
		if (app != null) {
			app.end();
		}
	}

	/** Control payloads the car got from the app, in order. */
	private List<String> control() {
		// Keeps channel-0 frames that are not ACKs and renders at most their first three bytes, so
		// {0x08, 0x01} becomes "08 01" and the registration request is matched only by its prefix
		// "20 4A 4B".
		List<String> seen = new ArrayList<String>();
		for (CarReceiver.Frame f : app.car.frames()) {
			if (f.channel == 0 && !f.isAck()) {
				seen.add(CarReceiver.hex(f.payload, 3));
			}
		}
		return seen;
	}

	@Test
	public void plugInHandshakesRegistersTheMediaChannelAndShowsTheMusicScreen() throws Exception {
		app = AppRun.start().plug();
		List<String> seen = control();
		// The car logs these as start handshaking, then the max payload, receiver feature and
		// interval time requests, then end handshaking and register channel; channel ready "22 01"
		// follows only after the car's registration reply, hence the wait.
		assertEquals(List.of("03", "06", "01", "09", "04", "20 4A 4B"), seen.subList(0, 6));
		waitFor(() -> control().contains("22 01"));
		assertTrue(app.screen() instanceof MusicFragment);
		// The binder API as MainActivity reads it.
		assertTrue(Utils.sService.isConnected());
		assertEquals(-1, Utils.sService.AOAConnectStatus());
		assertFalse(Utils.sService.isPlay());
	}

	@Test
	public void plugInAsksPermissionWhenTheAccessoryIsLookedUp() throws Exception {
		app = AppRun.start();
		// With true, the attach intent carries no accessory and no permission is granted, so the
		// link stays down until the permission request is answered.
		app.car = Host.plug(true);
		waitFor(UsbCable::permissionAsked);
		assertFalse(linkConnected());
		Context context = RuntimeEnvironment.getApplication();
		((UsbCable) Shadow.extract(context.getSystemService(Context.USB_SERVICE))).answerPermission(context, true);
		waitFor(() -> linkConnected() && app.screen() instanceof MusicFragment);
	}

	@Test
	public void disconnectButtonAsksFirstAndOkEndsTheLink() throws Exception {
		app = AppRun.start().plug();
		app.main.get().findViewById(R.id.bt_disconnect).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancelling must keep the link up; the 500 ms pump gives a wrongly sent disconnect time
		// to reach the car before the check.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.pump(500);
		assertFalse(control().contains("08 01"));
		assertTrue(linkConnected());

		app.main.get().findViewById(R.id.bt_disconnect).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.main.get().isFinishing());
		assertTrue(control().contains("08 01"));
	}

	@Test
	public void carDisconnectCommandEndsTheLinkAndFinishesTheMainScreen() throws Exception {
		app = AppRun.start().plug();
		app.car.sendControl(new byte[] { 0x08, 0x01 });
		waitFor(() -> app.main.get().isFinishing());
		assertFalse(linkConnected());
	}

	@Test
	public void pullingTheCableOutEndsTheLink() throws Exception {
		app = AppRun.start().plug();
		// Sends the detach broadcast, clears the attached accessory and closes the car's socket,
		// which also ends the car's reader thread.
		Host.pull();
		waitFor(() -> app.main.get().isFinishing());
		assertFalse(linkConnected());
		app.car = null;
	}

	@Test
	public void carQueriesGetTheirRepliesAndUnknownCommandsNone() throws Exception {
		app = AppRun.start().plug();
		// Command 0x35 reads 1 at first; once command 0x37 with two zero bytes is acknowledged as
		// {0, 0x37}, it reads 0.
		assertArrayEquals(new byte[] { 1 }, AppRun.payload(app.ask(0, 0x35)));
		byte[] ack = app.ask(0, 0x37, (byte) 0, (byte) 0);
		assertArrayEquals(new byte[] { 0, 0x37 }, AppRun.payload(ack));
		assertArrayEquals(new byte[] { 0 }, AppRun.payload(app.ask(0, 0x35)));
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, AppRun.payload(app.ask(3, 0x01)));
		assertArrayEquals(new byte[] { 0 }, AppRun.payload(app.ask(4, 0x09)));
		// These calls return lists of replies, which must stay empty for the unknown command 0x99
		// and for command 0x00 under selector 2.
		assertEquals(0, app.ask(0, 0, 0x99).size());
		assertEquals(0, app.ask(0, 2, 0x00).size());
		// GetSupportedEventNotification also brings the accessory status notification.
		List<byte[]> replies = app.ask(1, 0, 0x4F);
		waitFor(() -> app.media().stream().anyMatch(p -> AppRun.command(p) == 0x46));
		assertEquals(0x51, AppRun.command(replies.get(0)));
	}

	@Test
	public void pingGetsAReply() throws Exception {
		app = AppRun.start().plug();
		app.car.sendControl(new byte[] { 0x0B });
		waitFor(() -> control().contains("0C"));
	}

	@Test
	public void sequenceNumberDebugModeSendsARisingCounterInsteadOfTheHandshake() throws Exception {
		app = AppRun.start();
		AppRun.setting("Pref_SeqNo_key", true);
		app.car = Host.plug(false);
		waitFor(() -> control().size() >= 3);
		assertEquals(List.of("00 00", "00 01", "00 02"), control().subList(0, 3));
		assertFalse(linkConnected());
	}

	@Test
	public void aPacketNeverAcknowledgedIsResentThenTheLinkIsLost() throws Exception {
		app = AppRun.start().plug();
		// With ACKs off, the app's reply to the media packet below is never acknowledged; 20
		// copies of that one packet are expected, the first send included, all under one sequence
		// number, before the main screen finishes.
		app.car.setAckData(false);
		app.car.sendMedia(AppRun.packet(0, 0x35, 1));
		waitFor(() -> app.main.get().isFinishing());
		List<CarReceiver.Frame> sent = new ArrayList<CarReceiver.Frame>();
		for (CarReceiver.Frame f : app.car.frames()) {
			if (f.channel == 1 && !f.isAck()) {
				sent.add(f);
			}
		}
		assertEquals(20, sent.size());
		for (CarReceiver.Frame f : sent) {
			assertEquals(sent.get(0).seqNo, f.seqNo);
		}
	}

	@Test
	public void aRepeatedSequenceNumberIsAcknowledgedAsDuplicateAndDroppedOnce() throws Exception {
		app = AppRun.start().plug();
		// Both pings reuse sequence number 0x42; the app's ACK payloads for it must be 00 then 02,
		// and only one ping reply 0C may follow within the 600 ms pump.
		app.car.sendControl(new byte[] { 0x0B }, 0x42);
		app.car.sendControl(new byte[] { 0x0B }, 0x42);
		Host.pump(600);
		List<String> acks = new ArrayList<String>();
		for (CarReceiver.Frame f : app.car.frames()) {
			if (f.isAck() && f.seqNo == 0x42) {
				acks.add(CarReceiver.hex(f.payload, 1));
			}
		}
		assertEquals(List.of("00", "02"), acks);
		assertEquals(1, control().stream().filter("0C"::equals).count());
	}

	@Test
	public void aCommandOverTheMaxPayloadIsRefused() {
		// A fresh link that has not handshaken: 513 bytes, one over the limit, returns -1.
		JKOTPLink link = new JKOTPLink();
		// Before the handshake the limit is 512.
		assertEquals(-1, link.sendCommand(JKOTPLink.CONTROL_CHANNEL_ID, new byte[513], 513, false));
	}

	@Test
	public void aRefusedRegistrationLeavesTheHowtoScreen() throws Exception {
		app = AppRun.start();
		app.car = Host.plug(false);
		app.car.setRegisterResult(2);
		// Six control payloads mean the handshake and the registration request are out; the car
		// answers with result 2, which refuses, and the pump gives a wrongly sent channel ready
		// time to show.
		waitFor(() -> control().size() >= 6);
		Host.pump(500);
		assertTrue(app.screen() instanceof HowtoFragment);
		assertFalse(control().contains("22 01"));
	}
}
