/*
 * Captures a target, an argument and an index so that a call can run later through
 * Producer.invoke. The constructor used decides which of two static calls runs.
 */
package unnamed;

import com.selrinor.record.record.audio_manager.AudioSessionManager;
import com.tellerio.app.AppUpdateDownloadService;

import java.io.Serializable;

public final class DeferredCall implements Producer {
    /**
     * Set to 0 by the download-service constructor and 1 by the audio-session constructor; invoke
     * treats any value other than 0 like 1.
     */
    public final int kind;
    public final Object target;
    public final Serializable argument;
    public final int index;

    public DeferredCall(AppUpdateDownloadService appUpdateDownloadService, int index, String argument) {
        this.kind = 0;
        this.target = appUpdateDownloadService;
        this.index = index;
        this.argument = argument;
    }

    public DeferredCall(AudioSessionManager audioSessionManager, ValueHolder holder, int index) {
        this.kind = 1;
        this.target = audioSessionManager;
        this.argument = holder;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // The casts rely on kind matching the constructor that stored target and argument.
                return AppUpdateDownloadService.handleDeferredCall((AppUpdateDownloadService) this.target, this.index, (String) this.argument);
            default:
                return AudioSessionManager.b((AudioSessionManager) this.target, (ValueHolder) this.argument, this.index);
        }
    }
}
