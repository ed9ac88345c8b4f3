// Stand-in for the url_launcher plugin's Pigeon API io.flutter.plugins.urllauncher.UrlLauncherApi (Companion.c() is an R8-named
// synthetic; the plugin is not served on Maven Central): Companion.c() gives the message codec the API's
// channels use.
package io.flutter.plugins.urllauncher;

import io.flutter.plugin.common.StandardMessageCodec;

public interface UrlLauncherApi {

    final class Companion {
        private Companion() {}

        public static StandardMessageCodec c() {
            return StandardMessageCodec.INSTANCE;
        }
    }
}
