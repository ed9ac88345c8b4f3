// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity (Flutter engine not served): an
// Activity that creates its FlutterEngine in onCreate and hands it to configureFlutterEngine, and hands it
// to cleanUpFlutterEngine in onDestroy.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
            flutterEngine = null;
        }
        super.onDestroy();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
