package com.tellerio.app;

import java.util.Map;

import kotlin.Unit;

import unnamed.ResultSink;

/**
 * MainActivity's kind-dispatching callback. Kind 2 hands shared content (a map, or null when
 * there is none) to MainActivity.onSharedContentReady.
 */
public final class Callback implements ResultSink {
    public final int kind;
    public final Object target;

    public Callback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Unit invoke(Map content) {
        return MainActivity.onSharedContentReady((MainActivity) this.target, content);
    }
}
