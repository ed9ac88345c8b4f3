/*
 * Supplies what the Flutter engine and the device would provide while the app runs under
 * Robolectric. launch installs an in-memory keystore provider, creates MainActivity and points the
 * engine's Dart receiver at a per-activity list, so the app's outgoing calls are recorded. call
 * encodes a method call as if Dart had sent it, then idles the looper and the services until a
 * reply arrives. Static state ties these together: launched is the last activity controller,
 * DART_CALLS holds the recorded calls, and SERVICES keeps started services alive between runs of
 * runStartedServices. The keystore provider keeps its keys in one static map shared by every Store
 * and AesGenerator.
 */
package com.tellerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The host's part under Robolectric (GUIDE §7): the device keystore, the Dart side of the engine's
 * channels, and starting the services the app asks Android to start.
 */
public final class TestHost {

    /** An error reply (or notImplemented, code "notImplemented") from a channel. */
    public static final class ChannelError extends RuntimeException {
        /**
         * The reply's error code, or "notImplemented" when the handler gave no reply envelope.
         */
        public final String code;
        public final String message;

        ChannelError(String code, String message) {
            super(code + ": " + message);
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Weak keys let a discarded activity's recorded calls be collected; every access synchronizes
     * on the map itself.
     */
    private static final Map<MainActivity, List<Object[]>> DART_CALLS = new WeakHashMap<>();
    /**
     * One controller per service class, kept between runs so a running service receives further
     * starts instead of being created again.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /**
     * The application that SERVICES belongs to; a different application means a new test, and the
     * map is cleared.
     */
    private static Application servicesApp;
    /** The controller of the activity launched last, through which the host pauses, resumes and delivers intents. */
    static ActivityController<MainActivity> launched;
    /**
     * Start ids rise across every start command and are never reset here.
     */
    private static int nextStartId = 1;

    private TestHost() {}

    public static synchronized void installKeyStore() {
        // Returns early when a TestKeyStore of this class loader is already present, so repeated
        // launches add only one provider.
        Provider present = Security.getProvider(TestKeyStore.NAME);
        if (present instanceof TestKeyStore) {
            return;
        }
        // A provider left by another Robolectric sandbox sees other copies of the android classes.
        if (present != null) {
            Security.removeProvider(TestKeyStore.NAME);
        }
        Security.addProvider(new TestKeyStore());
    }

    public static MainActivity launch(Intent intentOrNull) {
        installKeyStore();
        // Only created here; the Dart receiver is replaced before start and resume, so the calls
        // the app makes during those steps are recorded.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intentOrNull).create();
        MainActivity activity = controller.get();
        launched = controller;
        // A synchronized list, so additions from the Dart receiver and copies made in dartCalls do
        // not interleave.
        List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
        synchronized (DART_CALLS) {
            DART_CALLS.put(activity, calls);
        }
        // Each message the app sends to Dart is decoded as a standard method call and stored as
        // {channel, method, arguments}; no reply is sent back.
        activity.getFlutterEngine().getDartExecutor().setDartReceiver((channel, message) -> {
            MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
            calls.add(new Object[]{channel, call.method, call.arguments});
        });
        controller.start().postCreate(null).resume().visible();
        // Runs the work posted during start-up before the caller looks at the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Object call(MainActivity a, String channel, String method, Object args) {
        DartExecutor executor = a.getFlutterEngine().getDartExecutor();
        AtomicReference<ByteBuffer[]> answer = new AtomicReference<>();
        // The message goes in as if Dart had sent it. The reply callback wraps the buffer in an
        // array, so a null reply, meaning not implemented, differs from no reply yet.
        executor.handleMessageFromDart(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, args)),
                reply -> answer.set(new ByteBuffer[]{reply}));
        // Waits up to 20 seconds of wall time, idling the looper and running started services,
        // since a handler may answer later from posted work.
        idleUntil(() -> answer.get() != null, 20_000);
        ByteBuffer[] reply = answer.get();
        if (reply == null) {
            throw new AssertionError("No reply to " + channel + " " + method + " within 20 s");
        }
        if (reply[0] == null) {
            throw new ChannelError("notImplemented", channel + " " + method);
        }
        try {
            // decodeEnvelope returns the success value or throws FlutterException for an error
            // envelope, which becomes a ChannelError with the same code.
            return StandardMethodCodec.INSTANCE.decodeEnvelope(reply[0]);
        } catch (FlutterException e) {
            throw new ChannelError(e.code, e.getMessage());
        }
    }

    public static List<Object[]> dartCalls(MainActivity a) {
        synchronized (DART_CALLS) {
            List<Object[]> calls = DART_CALLS.get(a);
            // Returns a copy, so the caller may walk it while new calls arrive; an unknown
            // activity gives an empty list.
            return calls == null ? new ArrayList<>() : new ArrayList<>(calls);
        }
    }

    /** Starts each service the app asked for; a running one gets the new start command, as on a device. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test has its own application: services of an earlier one are gone.
        if (servicesApp != app) {
            SERVICES.clear();
            servicesApp = app;
        }
        // A service that stopped itself is destroyed, as Android does.
        SERVICES.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) {
                return false;
            }
            controller.destroy();
            return true;
        });
        Intent intent;
        // Each queued start is consumed once. The component's class name picks the service class,
        // so a start whose intent has no component cannot be run here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError("No such service: " + intent.getComponent(), e);
            }
            ServiceController<? extends Service> controller = SERVICES.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                SERVICES.put(cls, controller);
            } else {
                // An existing service gets the new intent for its next onStartCommand, without
                // another onCreate.
                controller.withIntent(intent);
            }
            controller.startCommand(0, nextStartId++);
        }
    }

    /** The default network gains (validated) or loses a validated internet connection; its callbacks hear of it. */
    public static void defaultNetwork(boolean validated) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // When not validated the capabilities stay empty, meaning no internet; when validated,
        // both INTERNET and VALIDATED are present.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The callbacks are copied before they are called, so a callback that registers or
        // unregisters during the loop does not disturb the iteration.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
    }

    /** Runs the main looper and started services until cond holds or timeoutMs passes. */
    public static void idleUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            // Checked after at least one idle pass, so even a zero timeout runs the looper and the
            // services once.
            if (cond.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns early, leaving cond in whatever state it
                // is.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Stands for the device's AndroidKeyStore: an in-memory KeyStore of secret keys and an AES KeyGenerator
     * taking a KeyGenParameterSpec, which stores the key it makes under the spec's alias.
     */
    static final class TestKeyStore extends Provider {
        /**
         * Uses the device provider's name, so once installed, app code asking for AndroidKeyStore
         * gets this provider.
         */
        static final String NAME = "AndroidKeyStore";
        /**
         * Static, so keys outlive Store and generator instances and are shared by all of them.
         */
        static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

        TestKeyStore() {
            super(NAME, "1.0", "In-memory stand-in for the device keystore");
            // newInstance is overridden, so the JCA gets Store and AesGenerator directly instead
            // of building them by reflection from the class name.
            putService(new Provider.Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Store();
                }
            });
            putService(new Provider.Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new AesGenerator();
                }
            });
        }

        static final class Store extends KeyStoreSpi {
            @Override
            public Key engineGetKey(String alias, char[] password) {
                // The password is ignored; an unknown alias gives null.
                return KEYS.get(alias);
            }

            @Override
            public Certificate[] engineGetCertificateChain(String alias) {
                return null;
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override
            public Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
                if (!(key instanceof SecretKey)) {
                    throw new KeyStoreException("Only secret keys are kept");
                }
                KEYS.put(alias, (SecretKey) key);
            }

            @Override
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
                throw new KeyStoreException("Only secret keys are kept");
            }

            @Override
            public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
                throw new KeyStoreException("Only secret keys are kept");
            }

            @Override
            public void engineDeleteEntry(String alias) {
                KEYS.remove(alias);
            }

            @Override
            public Enumeration<String> engineAliases() {
                // A snapshot of the aliases, so deletes made during enumeration do not affect it.
                return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public int engineSize() {
                return KEYS.size();
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            @Override
            public void engineStore(java.io.OutputStream stream, char[] password) {
                throw new UnsupportedOperationException("The device keystore is not written to a stream");
            }

            @Override
            public void engineLoad(java.io.InputStream stream, char[] password) {
            }
        }

        static final class AesGenerator extends KeyGeneratorSpi {
            /**
             * Set by the spec-taking init; engineGenerateKey fails until it has been set.
             */
            private KeyGenParameterSpec spec;
            private SecureRandom random = new SecureRandom();

            @Override
            protected void engineInit(SecureRandom random) {
                throw new InvalidParameterException("A KeyGenParameterSpec is required");
            }

            @Override
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
                if (!(params instanceof KeyGenParameterSpec)) {
                    throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
                }
                this.spec = (KeyGenParameterSpec) params;
                // A null random keeps the generator's own SecureRandom.
                if (random != null) {
                    this.random = random;
                }
            }

            @Override
            protected void engineInit(int keysize, SecureRandom random) {
                throw new InvalidParameterException("A KeyGenParameterSpec is required");
            }

            @Override
            protected SecretKey engineGenerateKey() {
                if (spec == null) {
                    throw new IllegalStateException("Not initialized");
                }
                // The key length in bytes comes from the spec's size in bits, or 256 bits when the
                // spec gives none: 128 gives 16 bytes and the default gives 32.
                byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
                random.nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                // Stored under the spec's alias so the keystore can return it later; generating
                // again with the same alias replaces the earlier key.
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            }
        }
    }
}
