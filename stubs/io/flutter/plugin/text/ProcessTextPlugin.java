// Stand-in for Flutter's io.flutter.plugin.text.ProcessTextPlugin (Flutter embedding not served); a() is
// the R8-named body that runs one text-processing action: it starts the chosen ACTION_PROCESS_TEXT
// activity with the text. The processed text would come back in an activity result, which this
// stand-in does not wait for, so the call is answered with null.
package io.flutter.plugin.text;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import io.flutter.plugin.common.MethodChannel;

public final class ProcessTextPlugin {
    private final Activity activity;

    public ProcessTextPlugin(Activity activity) {
        this.activity = activity;
    }

    public static void a(ProcessTextPlugin plugin, MethodChannel.Result result, ResolveInfo action, String text, boolean readOnly) {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT)
                .setClassName(action.activityInfo.packageName, action.activityInfo.name)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly);
        plugin.activity.startActivity(intent);
        result.success(null);
    }
}
