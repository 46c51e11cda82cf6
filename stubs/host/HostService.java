package host;

// Stand-in for Android's handling of Service.stopSelf(): the service is stopped, and destroyed
// once no client is bound, through ServiceHost.

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class HostService extends ShadowService {
	@RealObject
	private Service mService;

	@Implementation
	@Override
	protected void stopSelf() {
		super.stopSelf();
		ServiceHost.stopSelf(mService);
	}

	@Implementation
	@Override
	protected void stopSelf(int startId) {
		super.stopSelf(startId);
		ServiceHost.stopSelf(mService);
	}
}
