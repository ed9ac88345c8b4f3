// Stand-in for the record plugin's com.selrinor.record.record.format.AudioFormats (a() is an R8-named
// synthetic; the plugin is not served on Maven Central): a() lists the audio MIME types this device's
// encoders accept, read from the platform's MediaCodecList.
package com.selrinor.record.record.format;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public final class AudioFormats {

    public static List<String> a() {
        List<String> types = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.startsWith("audio/") && !types.contains(type)) {
                    types.add(type);
                }
            }
        }
        return types;
    }
}
