/*
 * Drives the app as one JUnit test under Robolectric: main runs the test and prints its failures
 * as crashes, and run starts MainActivity, then loops, pumping the main looper between polls and
 * acting on lines a daemon thread queues from standard input. After each pump, step opens the
 * activities the app started and closes finishing ones, so mStack stays ordered bottom to top and
 * mRequestCodes holds the request code each pushed activity must answer.
 */
package host;

// Stand-in for the Android system around the app: it starts MainActivity as a launcher tap would,
// brings up the activities the app starts and closes the ones it finishes, runs the main looper,
// and reads one command a line from standard input so that a person can act as the user, the car
// and the phone's Bluetooth stack. Start: see README.md.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.ao2.AOADebugFragment;
import com.renvetro.ao2.jvc.musicplay.MainActivity;
import com.renvetro.ao2.jvc.musicplay.R;
import com.renvetro.ao2.jvc.musicplay.service.AOAService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	static final String HELP = "commands: plug [ask] | pull | send <hex> | disconnect | ping | show | tap <id> | ok | cancel"
			+ " | menu <id> | set <key> | back | bt found|bonded <MAC> | intent <ACTION> | wait <ms> | quit";

	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Activity, Integer> mRequestCodes = new HashMap<Activity, Integer>();
	private final Map<String, BluetoothDevice> mDevices = new HashMap<String, BluetoothDevice>();
	private int mScreens = 0;

	public static void main(String[] args) {
		// Robolectric reports every broadcast on standard error; those lines are left out.
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			private final StringBuilder mLine = new StringBuilder();

			@Override
			public void write(int b) {
				mLine.append((char) b);
				if (b == '\n') {
					if (mLine.indexOf("Matching wrappers:") < 0) {
						err.print(mLine);
					}
					mLine.setLength(0);
				}
			}
		}, true));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("process ended")));
		// An exception the app throws ends the run, as a crash ends the app; the system reports it.
		for (Failure crash : new JUnitCore().run(Launcher.class).getFailures()) {
			System.out.println("app crashed: " + crash.getTrace());
		}
		System.exit(0);
	}

	@Test
	public void run() throws Exception {
		Host.install();
		mStack.add(Robolectric.buildActivity(MainActivity.class).setup());
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (Exception e) {
				// end of input
			}
			lines.add("quit");
		}, "stdin");
		reader.setDaemon(true);
		reader.start();
		Host.log(HELP);
		while (true) {
			String line = lines.poll(10, TimeUnit.MILLISECONDS);
			step(10);
			if (line == null || line.trim().isEmpty()) {
				continue;
			}
			Host.log("> " + line.trim());
			try {
				command(line.trim().split("\\s+"));
			} catch (Exception e) {
				Host.log("error: " + e);
			}
			step(50);
		}
	}

	private void step(long ms) {
		Host.pump(ms);
		// Activities the app started come up over the current one.
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(mStack)) {
			ShadowActivity.IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
			if (started != null) {
				open(started.intent, started.requestCode);
			}
		}
		// Finished ones go, handing their result back.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = mStack.get(i);
			if (c.get().isFinishing()) {
				close(i);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			top().pause();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			top().stop();
			mRequestCodes.put(c.get(), requestCode);
			mStack.add(c);
			Host.log("activity " + cls.getSimpleName() + " started");
		} catch (ClassNotFoundException e) {
			Host.log("no activity for " + intent);
		}
	}

	private void close(int index) {
		ActivityController<? extends Activity> c = mStack.remove(index);
		Activity gone = c.get();
		boolean wasTop = index == mStack.size();
		c.pause();
		// Once the last activity finishes, nothing comes up in its place, where Android would
		// return to the home screen; show then reports that no activity is open.
		if (wasTop && !mStack.isEmpty()) {
			ActivityController<? extends Activity> back = top();
			back.restart();
			Integer requestCode = mRequestCodes.remove(gone);
			if (requestCode != null && requestCode >= 0) {
				ShadowActivity shadow = shadowOf(gone);
				ReflectionHelpers.callInstanceMethod(Activity.class, back.get(), "onActivityResult",
						ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, shadow.getResultCode()),
						ClassParameter.from(Intent.class, shadow.getResultIntent()));
			}
			back.resume();
		}
		c.stop().destroy();
		Host.log("activity " + gone.getClass().getSimpleName() + " finished");
	}

	private ActivityController<? extends Activity> top() {
		return mStack.get(mStack.size() - 1);
	}

	private void command(String[] w) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
		case "plug":
			Host.plug(arg.equals("ask"));
			break;
		case "pull":
			Host.pull();
			break;
		case "send":
			Host.car().sendMedia(hex(line(w)));
			break;
		case "disconnect":
			Host.car().sendControl(new byte[] { 0x08, 0x01 });
			break;
		case "ping":
			Host.car().sendControl(new byte[] { 0x0B });
			break;
		case "show":
			show();
			break;
		case "tap":
			View view = find(arg);
			if (view == null) {
				Host.log("no view " + arg + " on screen");
			} else {
				view.performClick();
			}
			break;
		case "ok":
		case "cancel":
			answer(w[0].equals("ok"));
			break;
		case "menu":
			shadowOf(top().get()).clickMenuItem(id(arg));
			break;
		case "set":
			set(arg);
			break;
		case "back":
			top().get().onBackPressed();
			break;
		case "bt":
			bluetooth(arg, w.length > 2 ? w[2] : "");
			break;
		case "intent":
			app.startService(new Intent(app, AOAService.class).setAction("com.renvetro.ao2.jvc.musicplay.action." + arg));
			break;
		case "wait":
			Host.pump(Long.parseLong(arg));
			break;
		case "quit":
			System.exit(0);
			break;
		default:
			Host.log(HELP);
		}
	}

	private static String line(String[] w) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < w.length; i++) {
			sb.append(w[i]);
		}
		return sb.toString();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static int id(String name) {
		Context app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
	}

	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private View find(String name) {
		int id = id(name);
		Dialog d = dialog();
		View v = d != null ? d.getWindow().getDecorView().findViewById(id) : null;
		return v != null ? v : top().get().getWindow().getDecorView().findViewById(id);
	}

	private void answer(boolean ok) throws Exception {
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			((AlertDialog) d).getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		} else if (UsbCable.permissionAsked()) {
			Context app = RuntimeEnvironment.getApplication();
			((UsbCable) Shadow.extract(app.getSystemService(Context.USB_SERVICE))).answerPermission(app, ok);
		} else {
			Host.log("no dialog open");
		}
	}

	private void set(String key) {
		if (!(top().get() instanceof PreferenceActivity)) {
			Host.log("not on the settings screen");
			return;
		}
		PreferenceActivity settings = (PreferenceActivity) top().get();
		@SuppressWarnings("deprecation")
		Preference p = settings.findPreference(key);
		if (p == null) {
			Host.log("no setting " + key);
			return;
		}
		p.performClick(settings.getPreferenceScreen());
		Host.log(key + " = " + (p instanceof TwoStatePreference ? ((TwoStatePreference) p).isChecked() : "?"));
	}

	private void bluetooth(String what, String mac) {
		BluetoothDevice device = mDevices.get(mac.toUpperCase());
		if (device == null) {
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac.toUpperCase());
			mDevices.put(mac.toUpperCase(), device);
		}
		if (what.equals("found")) {
			Host.found(device);
		} else if (what.equals("bonded")) {
			Host.bonded(device);
		}
		Host.pump(100);
		ShadowBluetoothDevice shadow = shadowOf(device);
		byte[] pin = shadow.getPin();
		BluetoothHeadset headset = Host.headset();
		Host.log("bt " + mac + ": discovering=" + BluetoothAdapter.getDefaultAdapter().isDiscovering() + " pin="
				+ (pin == null ? "none" : new String(pin)) + " headset connected=" + headset.getConnectedDevices().contains(device));
	}

	private void show() throws Exception {
		if (mStack.isEmpty()) {
			Host.log("screen: none, no activity is open");
			return;
		}
		Activity activity = top().get();
		Host.log("screen: " + activity.getClass().getSimpleName());
		if (activity instanceof MainActivity) {
			Fragment f = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
			Host.log("  fragment: " + (f == null ? "none" : f.getClass().getSimpleName()));
			File log = new File(Environment.getExternalStorageDirectory(), "aoaLog.txt");
			if (f instanceof AOADebugFragment && log.exists()) {
				Host.log("  " + log + ": " + Files.readAllLines(log.toPath()).size() + " lines");
			}
		}
		Host.log("  bluetooth: " + (BluetoothAdapter.getDefaultAdapter().isDiscovering() ? "discovering" : "not discovering"));
		if (activity instanceof PreferenceActivity) {
			showPreferences(((PreferenceActivity) activity).getPreferenceScreen(), "  ");
		} else {
			showView(activity.getWindow().getDecorView(), "  ");
		}
		Dialog d = dialog();
		if (d != null) {
			Host.log("  dialog:");
			showView(d.getWindow().getDecorView(), "    ");
		}
		if (UsbCable.permissionAsked()) {
			Host.log("  dialog: allow the app to access the USB accessory? (ok / cancel)");
		}
		Host.log("  picture: " + picture(activity, d));
	}

	private static void showPreferences(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			String state = p instanceof TwoStatePreference ? (((TwoStatePreference) p).isChecked() ? " [on]" : " [off]") : "";
			Host.log(indent + p.getTitle() + (p.getKey() != null ? " (" + p.getKey() + ")" : "") + state
					+ (p.getSummary() != null ? ": " + p.getSummary() : ""));
			if (p instanceof PreferenceGroup) {
				showPreferences((PreferenceGroup) p, indent + "  ");
			}
		}
	}

	private static void showView(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = v.getId() > 0 ? idName(v) : "";
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			Adapter adapter = list.getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			Host.log(indent + name + ": list of " + count);
			for (int i = Math.max(0, count - 20); i < count; i++) {
				View row = adapter.getView(i, null, list);
				showView(row, indent + "  [" + i + "] ");
			}
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0 || !name.isEmpty()) {
				Host.log(indent + name + (name.isEmpty() ? "" : ": ") + "\"" + t.getText() + "\""
						+ (v instanceof Checkable ? (((Checkable) v).isChecked() ? " [on]" : " [off]") : "")
						+ String.format(" #%06X", t.getCurrentTextColor() & 0xFFFFFF));
			}
		} else if (v instanceof ImageView && !name.isEmpty()) {
			ImageView image = (ImageView) v;
			boolean none = image.getDrawable() == null || image.getDrawable().getIntrinsicWidth() < 0;
			Host.log(indent + name + ": image " + (none ? "none"
					: image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight()));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				showView(g.getChildAt(i), indent);
			}
		}
	}

	private static String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	private String picture(Activity activity, Dialog dialog) throws Exception {
		View decor = activity.getWindow().getDecorView();
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			return "none";
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		if (dialog != null) {
			View top = dialog.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, "screen-" + (++mScreens) + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}
}
