// Stand-in for the image_picker plugin's Pigeon API io.flutter.plugins.imagepicker.ImagePickerApi (Companion.g() is an R8-named
// synthetic; the plugin is not served on Maven Central): Companion.g() gives the message codec the API's
// channels use.
package io.flutter.plugins.imagepicker;

import io.flutter.plugin.common.StandardMessageCodec;

public interface ImagePickerApi {

    final class Companion {
        private Companion() {}

        public static StandardMessageCodec g() {
            return StandardMessageCodec.INSTANCE;
        }
    }
}
