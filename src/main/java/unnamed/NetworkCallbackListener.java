package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.tellerio.app.MainActivity;

/**
 * Kind 1 watches the default network for the activity: a network that becomes validated (INTERNET
 * and VALIDATED) is reported once through notifyFlutterNetworkAvailable; wasValidatedConnected
 * remembers the last state so a still-validated network is not reported again.
 */
public final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;
    public final int kind;

    public NetworkCallbackListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (this.kind) {
            default:
                boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                if (!validated) {
                    this.activity.wasValidatedConnected.set(false);
                } else if (this.activity.wasValidatedConnected.compareAndSet(false, true)) {
                    this.activity.notifyFlutterNetworkAvailable();
                }
        }
    }

    /**
     * After a loss the state is read again, since another network may already be the validated
     * default.
     */
    @Override
    public final void onLost(Network network) {
        switch (this.kind) {
            default:
                Object cm = this.activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                this.activity.wasValidatedConnected.set(cm instanceof ConnectivityManager
                        && MainActivity.isCurrentlyValidatedConnected(this.activity, (ConnectivityManager) cm));
        }
    }
}
