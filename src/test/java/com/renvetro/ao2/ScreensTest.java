/*
 * Checks which fragment the main screen shows, and what its text reads, in four cases: without a
 * car, while a handshake stalls, as the debug setting flips, and after the settings screen
 * returns. The activity lifecycle is driven by hand through the controller. Main is paused,
 * stopped, restarted and resumed so it picks its screen again, then Host.pump runs the looper so
 * the change lands before asserting.
 */
package com.renvetro.ao2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.renvetro.ao2.core.Utils;
import com.renvetro.ao2.jvc.musicplay.HowtoFragment;
import com.renvetro.ao2.jvc.musicplay.LogoFragment;
import com.renvetro.ao2.jvc.musicplay.R;
import com.renvetro.ao2.preference.SettingActivity;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Jobs 1 and 12: the how-to screen without a car, and the settings screen from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void withoutACarTheMainScreenShowsHowToConnect() {
		AppRun app = AppRun.start();
		assertTrue(app.screen() instanceof HowtoFragment);
		// The first child of the fragment's root view holds the status line.
		TextView first = (TextView) ((android.view.ViewGroup) app.screen().getView()).getChildAt(0);
		assertEquals("Not connected", first.getText().toString());
	}

	@Test
	public void whileConnectingTheMainScreenShowsTheLogoWithConnectingText() throws Exception {
		AppRun app = AppRun.start();
		app.car = Host.plug(false);
		// The car still ACKs but answers no handshake request, so the link waits at status 1, the
		// state polled for next.
		app.car.setAnswer(false);
		AppRun.waitFor(() -> AppRun.service() != null && AppRun.service().AOAConnectStatus() == 1);
		app.main.pause().stop();
		app.main.restart().resume();
		Host.pump(100);
		assertTrue(app.screen() instanceof LogoFragment);
		assertEquals("Connecting…", ((TextView) app.main.get().findViewById(R.id.textViewMesg)).getText().toString());
		app.end();
	}

	@Test
	public void logoAndDebugScreensShownAgainStillTakeTheirMessages() throws Exception {
		// Set before start and kept through the whole loop; only Pref_debug_key changes between
		// rounds.
		AppRun.setting("Pref_debug_debugMesg_key", true);
		AppRun app = AppRun.start();
		app.car = Host.plug(false);
		app.car.setAnswer(false);
		AppRun.waitFor(() -> AppRun.service() != null && AppRun.service().AOAConnectStatus() == 1);
		// Logo, debug, logo, debug, logo: each fragment's view is made again over the same fragment.
		for (int i = 0; i < 5; i++) {
			// Odd rounds turn debug on, giving the debug screen; even rounds give the logo screen,
			// as the branch below checks.
			AppRun.setting("Pref_debug_key", i % 2 == 1);
			app.main.pause().stop();
			app.main.restart().resume();
			Host.pump(100);
			if (i % 2 == 1) {
				String shown = "shown " + i;
				Utils.sendMessgUI(app.main.get(), shown, LogItem.MesgType.DBG_MESG);
				Host.pump(100);
				assertTrue(app.debugLog().stream().anyMatch(item -> shown.equals(item.data)));
			} else {
				Utils.sendMessgLogoUI(app.main.get(), "logo " + i);
				Host.pump(100);
				assertEquals("logo " + i, ((TextView) app.main.get().findViewById(R.id.textViewMesg)).getText().toString());
			}
		}
		app.end();
	}

	@Test
	public void debugModeSwitchedInSettingsTurnsTheMainScreenToTheDebugScreen() {
		AppRun app = AppRun.start();
		// The menu item must start SettingActivity for a result, and its intent is reused to build
		// the settings screen.
		assertTrue(shadowOf(app.main.get()).clickMenuItem(R.id.action_settings));
		ShadowActivity.IntentForResult started = shadowOf(app.main.get()).getNextStartedActivityForResult();
		assertEquals(SettingActivity.class.getName(), started.intent.getComponent().getClassName());

		app.main.pause().stop();
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, started.intent).setup();
		@SuppressWarnings("deprecation")
		CheckBoxPreference debug = (CheckBoxPreference) settings.get().findPreference("Pref_debug_key");
		// The checkbox starts unchecked, so one click stores true.
		debug.performClick(settings.get().getPreferenceScreen());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings.get()).getBoolean("Pref_debug_key", false));
		assertEquals("v1.0.3", settings.get().findPreference("Pref_Version_key").getSummary());

		// Back: the settings screen goes and the main screen comes back and reloads.
		settings.get().onBackPressed();
		// Follows Android's own switch order: settings pauses, main restarts, receives the result
		// (0, RESULT_CANCELED) and resumes, and only then is settings stopped and destroyed.
		settings.pause();
		app.main.restart();
		shadowOf(app.main.get()).receiveResult(started.intent, 0, (Intent) null);
		app.main.resume();
		settings.stop().destroy();
		Host.pump(100);
		// With Pref_debug_key now true, the reloaded main screen is the debug fragment.
		assertTrue(app.screen() instanceof AOADebugFragment);
	}
}
