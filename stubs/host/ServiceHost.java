/*
 * Keeps one Record per service component in a static map shared by every context, and runs each
 * start, stop, bind and unbind as a task posted to the main looper, so the service's callbacks run
 * only when that looper is pumped. A service is destroyed once it is neither started nor bound.
 */
package host;

// Stand-in for Android's activity manager, as far as services and receivers go: it creates,
// starts, binds, unbinds and destroys the app's own services the way Android does, on the main
// thread, and resolves implicit service intents through the manifest's filters as Android does
// for an app whose target is below 21; Robolectric alone only records these calls. As on Android,
// a broadcast still queued for a receiver when it is unregistered is dropped.

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl {

	static final class Record {
		final ComponentName name;
		ServiceController<? extends Service> controller;
		IBinder binder;
		Intent bindIntent;
		boolean started;
		boolean rebind;
		int lastStartId;
		final List<ServiceConnection> connections = new ArrayList<ServiceConnection>();

		Record(ComponentName name) {
			this.name = name;
		}
	}

	private static final Map<ComponentName, Record> sRecords = new LinkedHashMap<ComponentName, Record>();

	/** The app's receivers registered on this context, each with what stands for it. */
	private final Map<BroadcastReceiver, List<BroadcastReceiver>> mReceivers = new IdentityHashMap<BroadcastReceiver, List<BroadcastReceiver>>();

	@Implementation
	@Override
	protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
		if (receiver == null) {
			return super.registerReceiver(null, filter);
		}
		BroadcastReceiver forwarder = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (mReceivers.containsKey(receiver)) {
					receiver.onReceive(context, intent);
				}
			}
		};
		List<BroadcastReceiver> forwarders = mReceivers.get(receiver);
		if (forwarders == null) {
			forwarders = new ArrayList<BroadcastReceiver>();
			mReceivers.put(receiver, forwarders);
		}
		forwarders.add(forwarder);
		return super.registerReceiver(forwarder, filter);
	}

	@Implementation
	@Override
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		List<BroadcastReceiver> forwarders = mReceivers.remove(receiver);
		if (forwarders == null) {
			super.unregisterReceiver(receiver);
			return;
		}
		for (BroadcastReceiver forwarder : forwarders) {
			super.unregisterReceiver(forwarder);
		}
	}

	/** Forgets the services of an earlier run in this process. */
	public static void reset() {
		sRecords.clear();
	}

	/** The running instance of a service class, or null. */
	public static <T extends Service> T running(Class<T> cls) {
		for (Record r : sRecords.values()) {
			if (r.controller != null && cls.isInstance(r.controller.get())) {
				return cls.cast(r.controller.get());
			}
		}
		return null;
	}

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		final ComponentName name = resolve(intent);
		if (name == null) {
			return null;
		}
		final Intent sent = new Intent(intent);
		post(new Runnable() {
			public void run() {
				Record r = record(name);
				create(r, sent);
				r.started = true;
				r.controller.get().onStartCommand(sent, 0, ++r.lastStartId);
			}
		});
		return name;
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		final ComponentName name = resolve(intent);
		if (name == null || !sRecords.containsKey(name)) {
			return false;
		}
		post(new Runnable() {
			public void run() {
				stopped(sRecords.get(name));
			}
		});
		return true;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, final ServiceConnection connection, final int flags) {
		final ComponentName name = resolve(intent);
		if (name == null) {
			return false;
		}
		final Intent sent = new Intent(intent);
		final Record r = record(name);
		r.connections.add(connection);
		post(new Runnable() {
			public void run() {
				if (r.controller == null && (flags & Context.BIND_AUTO_CREATE) == 0) {
					return; // connected once the service is created
				}
				create(r, sent);
				connect(r, connection, sent);
			}
		});
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(final ServiceConnection connection) {
		// An unknown connection is ignored here, where Android's unbindService throws
		// IllegalArgumentException.
		for (final Record r : sRecords.values()) {
			if (r.connections.remove(connection)) {
				post(new Runnable() {
					public void run() {
						if (r.connections.isEmpty() && r.controller != null) {
							r.rebind = r.controller.get().onUnbind(r.bindIntent);
							if (!r.started) {
								destroy(r);
							}
						}
					}
				});
				return;
			}
		}
	}

	/** Service.stopSelf(), as HostService reports it. */
	static void stopSelf(final Service service) {
		// The service stops whatever start id HostService got, where Android's stopSelf(startId)
		// stops it only when the id is the latest one passed to onStartCommand.
		post(new Runnable() {
			public void run() {
				for (Record r : new ArrayList<Record>(sRecords.values())) {
					if (r.controller != null && r.controller.get() == service) {
						stopped(r);
					}
				}
			}
		});
	}

	private static void stopped(Record r) {
		if (r == null) {
			return;
		}
		r.started = false;
		if (r.connections.isEmpty()) {
			destroy(r);
		}
	}

	private static Record record(ComponentName name) {
		Record r = sRecords.get(name);
		if (r == null) {
			r = new Record(name);
			sRecords.put(name, r);
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	private static void create(Record r, Intent intent) {
		if (r.controller != null) {
			return;
		}
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(r.name.getClassName(), true,
					RuntimeEnvironment.getApplication().getClassLoader());
			r.controller = Robolectric.buildService(cls, intent).create();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		Host.log("service " + r.name.getShortClassName() + " created");
		for (ServiceConnection waiting : new ArrayList<ServiceConnection>(r.connections)) {
			connect(r, waiting, intent);
		}
	}

	private static void connect(Record r, ServiceConnection connection, Intent intent) {
		if (!r.connections.contains(connection)) {
			return;
		}
		// One binder serves every bind of the service whatever its intent, where Android calls
		// onBind once for each distinct intent.
		if (r.binder == null) {
			r.bindIntent = intent;
			r.binder = r.controller.get().onBind(intent);
		} else if (r.rebind) {
			r.rebind = false;
			r.controller.get().onRebind(intent);
		}
		connection.onServiceConnected(r.name, r.binder);
	}

	private static void destroy(Record r) {
		sRecords.remove(r.name);
		if (r.controller != null) {
			Host.log("service " + r.name.getShortClassName() + " destroyed");
			r.controller.destroy();
		}
	}

	/**
	 * Explicit intents name their service; an implicit one is resolved through the manifest's
	 * intent filters, which Android allows only for an app whose target is below 21.
	 */
	private static ComponentName resolve(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		Context app = RuntimeEnvironment.getApplication();
		if (app.getApplicationInfo().targetSdkVersion >= 21) {
			throw new IllegalArgumentException("Service Intent must be explicit: " + intent);
		}
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
		if (found == null || found.isEmpty()) {
			return null;
		}
		ServiceInfo info = found.get(0).serviceInfo;
		return new ComponentName(info.packageName, info.name);
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
