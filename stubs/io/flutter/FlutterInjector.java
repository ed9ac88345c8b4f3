// Stand-in for Flutter's io.flutter.FlutterInjector (Flutter engine not served): gives the lookup key under
// which a Flutter asset is packed in the app (flutter_assets/, packages/<package>/ for a package's asset).
package io.flutter;

public final class FlutterInjector {

    public String getLookupKeyForAsset(String asset, String packageName) {
        String path = packageName == null || packageName.isEmpty() ? asset : "packages/" + packageName + "/" + asset;
        return "flutter_assets/" + path;
    }
}
