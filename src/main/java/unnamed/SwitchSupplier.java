/*
 * Supplier whose invoke result is chosen by id: 0 gives a random int, 1 to 4 call fixed API and
 * format helpers, and any other id falls through to the video player instance helper.
 */
package unnamed;

import com.selrinor.record.record.format.AudioFormats;

import io.flutter.plugins.imagepicker.ImagePickerApi;
import io.flutter.plugins.urllauncher.UrlLauncherApi;
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi;
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi;

public final class SwitchSupplier implements Supplier {

	public final int id;

	public SwitchSupplier(int id) {
		this.id = id;
	}

	@Override
	public final Object invoke() {
		switch (this.id) {
			case 0:
				// 2147418112 plus 65536 is 2^31, so with an exclusive bound the result stays
				// between 65536 and Integer.MAX_VALUE.
				return Random.DEFAULT.nextIntBelow(2147418112) + 65536;
			case 1:
				return AndroidVideoPlayerApi.Companion.g();
			case 2:
				return AudioFormats.a();
			case 3:
				return ImagePickerApi.Companion.g();
			case 4:
				return UrlLauncherApi.Companion.c();
			default:
				return VideoPlayerInstanceApi.Companion.j();
		}
	}
}
