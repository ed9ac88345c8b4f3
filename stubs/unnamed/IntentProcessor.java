// Stand-in for the plugin code DocumentDownloadTask's mode 0 forwards to (IntentProcessor.process, an R8-renamed
// picker-result step whose library is not in the project): it reads the content URIs a picker's result
// intent carries (each clip item, else its data) into details, keeps them and the intent's MIME type in the
// two holders, and hands the callback one map of both.
package unnamed;

import android.content.ClipData;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class IntentProcessor {
    private IntentProcessor() {}

    @SuppressWarnings("unchecked")
    public static void process(Intent intent, ValueHolder uris, ArrayList details, IntentResultCallback callback, ValueHolder type) {
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    details.add(clip.getItemAt(i).getUri().toString());
                }
            }
        } else if (intent.getData() != null) {
            details.add(intent.getDataString());
        }
        uris.value = details;
        type.value = intent.getType();
        Map<String, Object> result = new HashMap<>();
        result.put("uris", details);
        result.put("type", intent.getType());
        callback.invoke(result);
    }
}
