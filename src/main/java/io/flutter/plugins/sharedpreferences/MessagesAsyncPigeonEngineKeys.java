/*
 * Gives each Flutter engine or plugin binding a stable long key. A binding's key is its engine id,
 * read reflectively through getEngineId. When that method is missing, throws or returns 0, the key
 * falls back to a synthetic negative key for the binding's binary messenger. Keys are cached in
 * weak maps, so an entry goes away once its binding or messenger is no longer strongly reachable.
 * All map updates run in synchronized instance methods. Those methods lock the single INSTANCE,
 * because the constructor is private.
 */
package io.flutter.plugins.sharedpreferences;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

import unnamed.Lazy;
import unnamed.SynchronizedLazy;

final class MessagesAsyncPigeonEngineKeys {

	public static final long NO_KEY = Long.MIN_VALUE;

	public static final MessagesAsyncPigeonEngineKeys INSTANCE = new MessagesAsyncPigeonEngineKeys();

	// Resolves `FlutterPlugin.FlutterPluginBinding.getEngineId()` reflectively;
	// null when the method isn't available.
	private static final Lazy getEngineIdMethodDelegate = new SynchronizedLazy(() -> {
		try {
			return FlutterPlugin.FlutterPluginBinding.class.getMethod("getEngineId");
		} catch (Exception e) {
			return null;
		}
	});

	// Messengers without an engine id get synthetic negative keys.
	private static final WeakHashMap<Object, Long> messengerKeys = new WeakHashMap<>();
	/**
	 * Counts down with post-decrement, so the first messenger without an id gets -1 and the next
	 * gets -2. These negative keys stay apart from any real nonzero id handed out as long as
	 * engine ids are positive.
	 */
	private static long nextSyntheticKey = -1L;

	private static final WeakHashMap<FlutterPlugin.FlutterPluginBinding, Long> bindingKeys = new WeakHashMap<>();

	private MessagesAsyncPigeonEngineKeys() {}

	public static Method findEngineIdMethod() {
		return lookupEngineIdMethod();
	}

	private static final Method lookupEngineIdMethod() {
		try {
			return FlutterPlugin.FlutterPluginBinding.class.getMethod("getEngineId");
		} catch (Exception e) {
			return null;
		}
	}

	private long computeKey(FlutterPlugin.FlutterPluginBinding binding) {
		Method method = getEngineIdMethod();
		if (method != null) {
			try {
				// Any failure here, including a result that can't be unboxed to long, is swallowed
				// and leads to the messenger fallback.
				long id = (long) method.invoke(binding);
				if (id != 0L) {
					return id;
				}
			} catch (Exception e) { }
		}
		return keyOfMessenger(binding.getBinaryMessenger());
	}

	private Method getEngineIdMethod() {
		return (Method) ((SynchronizedLazy) getEngineIdMethodDelegate).getValue();
	}

	private synchronized long keyOfMessenger(Object messenger) {
		Object key = messengerKeys.get(messenger);
		if (key == null) {
			key = nextSyntheticKey--;
			messengerKeys.put(messenger, (Long) key);
		}
		return (Long) key;
	}

	public synchronized long keyOf(FlutterEngine flutterEngine) {
		long id = flutterEngine.getEngineId();
		if (id == 0L) {
			return keyOfMessenger(flutterEngine.getDartExecutor());
		}
		// Records the real id under the executor, so a later messenger lookup on that same object
		// returns it instead of a new synthetic key.
		messengerKeys.put(flutterEngine.getDartExecutor(), id);
		return id;
	}

	public synchronized long keyOf(FlutterPlugin.FlutterPluginBinding binding) {
		Long key = bindingKeys.get(binding);
		if (key == null) {
			key = computeKey(binding);
			bindingKeys.put(binding, key);
		}
		return key;
	}
}
