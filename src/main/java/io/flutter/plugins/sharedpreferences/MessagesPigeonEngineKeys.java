/*
 * Assigns long keys to Flutter engines and plugin bindings in the same way as the async variant: a
 * nonzero engine id wins, and otherwise each binary messenger gets its own negative synthetic key.
 * The reflective getEngineId lookup is resolved once through a synchronized lazy holder and may be
 * null. Binding and messenger keys live in weak maps, guarded by the synchronized keyOf methods.
 */
package io.flutter.plugins.sharedpreferences;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

import unnamed.Lazy;
import unnamed.SynchronizedLazy;

final class MessagesPigeonEngineKeys {
	public static final long NO_KEY = Long.MIN_VALUE;

	public static final MessagesPigeonEngineKeys INSTANCE = new MessagesPigeonEngineKeys();

	private static final Lazy getEngineIdMethodDelegate = new SynchronizedLazy(() -> {
		try {
			return FlutterPlugin.FlutterPluginBinding.class.getMethod("getEngineId");
		} catch (Exception e) {
			return null;
		}
	});

	private static final WeakHashMap<Object, Long> messengerKeys = new WeakHashMap<>();
	private static long nextSyntheticKey = -1L;

	private static final WeakHashMap<FlutterPlugin.FlutterPluginBinding, Long> bindingKeys = new WeakHashMap<>();

	private MessagesPigeonEngineKeys() {}

	private final Method getEngineIdMethod() {
		return (Method) ((SynchronizedLazy) getEngineIdMethodDelegate).getValue();
	}

	private final long computeKey(FlutterPlugin.FlutterPluginBinding binding) {
		Method method = getEngineIdMethod();
		if (method != null) {
			try {
				// Unboxes the reflective result; an id of 0 or any exception here drops through to
				// the messenger key.
				long id = (Long) method.invoke(binding);
				if (id != 0L) {
					return id;
				}
			} catch (Exception e) { }
		}
		return keyOfMessenger(binding.getBinaryMessenger());
	}

	private final synchronized long keyOfMessenger(Object messenger) {
		Object key = messengerKeys.get(messenger);
		if (key == null) {
			// Post-decrement hands out the current value, so keys run -1, -2, -3 in the order they
			// are first requested.
			key = nextSyntheticKey--;
			messengerKeys.put(messenger, (Long) key);
		}
		return (Long) key;
	}

	public final synchronized long keyOf(FlutterEngine flutterEngine) {
		long id = flutterEngine.getEngineId();
		if (id == 0L) {
			return keyOfMessenger(flutterEngine.getDartExecutor());
		}
		messengerKeys.put(flutterEngine.getDartExecutor(), id);
		return id;
	}

	public final synchronized long keyOf(FlutterPlugin.FlutterPluginBinding binding) {
		// A binding is keyed once, and later calls return the cached value without asking the
		// engine again.
		Long key = bindingKeys.get(binding);
		if (key == null) {
			key = computeKey(binding);
			bindingKeys.put(binding, key);
		}
		return key;
	}

	public static final Method findEngineIdMethod() {
		return lookupEngineIdMethod();
	}

	private static final Method lookupEngineIdMethod() {
		try {
			return FlutterPlugin.FlutterPluginBinding.class.getMethod("getEngineId");
		} catch (Exception e) {
			return null;
		}
	}
}
