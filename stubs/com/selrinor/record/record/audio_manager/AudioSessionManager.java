// Stand-in for the record plugin's com.selrinor.record.record.audio_manager.AudioSessionManager (b() is an
// R8-named synthetic; the plugin is not served on Maven Central): b runs one deferred audio-focus change
// for a holder. The stand-in keeps each (holder, focus change) it was given, in order.
package com.selrinor.record.record.audio_manager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import unnamed.ValueHolder;

public final class AudioSessionManager {
    public final List<Object[]> focusChanges = new ArrayList<>();

    public static Object b(AudioSessionManager manager, ValueHolder holder, int focusChange) {
        manager.focusChanges.add(new Object[]{holder, focusChange});
        return Unit.INSTANCE;
    }
}
