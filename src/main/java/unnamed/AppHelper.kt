/*
 * Collects static helpers behind one abstract class whose own abstract members are compare-and-set
 * and clear operations on FutureState, plus view alpha helpers that fall back once transitionAlpha
 * is missing. The secret store chains storeSecret or readSecret through encryptAesGcm or
 * decryptAesGcm with the key from getOrCreateSecretKey, all under the shared lock, and
 * getStoredSecret moves plain legacy values into it. The update path runs installDownloadedVersion
 * into installApk, which calls isVerifiedApk, which uses versionInfo and signatureDigests;
 * cleanupDownloads reads and resets the download service's shared status under that service's
 * dirLock. The remaining members are independent arithmetic, coroutine, channel, saved-state and
 * collection helpers. Flags in the companion act as process-wide caches with no locking.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.security.keystore.KeyGenParameterSpec
import android.util.Base64
import android.view.View
import androidx.core.content.FileProvider
import com.tellerio.app.AppUpdateDownloadService
import java.io.File
import java.io.IOException
import java.lang.reflect.Field
import java.math.RoundingMode
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Subclasses supply the abstract compare-and-set and clear operations; createForOrientation
 * returns a LinearOrientationHelper typed as AppHelper, so that class is one such subclass.
 */
abstract class AppHelper {
    constructor()

    constructor(layoutManager: ObjectUtils) {
        Rect()
    }

    abstract fun putNext(waiter: Waiter?, newValue: Waiter?)
    abstract fun putThread(waiter: Waiter?, newValue: Thread?)
    abstract fun casListeners(future: FutureState?, expect: ListenerNode?, update: ListenerNode?): Boolean
    abstract fun casValue(future: FutureState?, expect: Any?, update: Any?): Boolean
    abstract fun casWaiters(future: FutureState?, expect: Waiter?, update: Waiter?): Boolean
    abstract fun clearListeners(future: FutureState?): ListenerNode
    abstract fun clearWaiters(future: FutureState?): Waiter

    /**
     * Reads transitionAlpha while the shared flag allows it; the first NoSuchMethodError clears
     * the flag for the whole process, so this getter and the setter below both use plain alpha
     * from then on.
     */
    fun getTransitionAlphaCompat(view: View): Float {
        if (transitionAlphaSupported) {
            try {
                return view.transitionAlpha
            } catch (e: NoSuchMethodError) {
                transitionAlphaSupported = false
            }
        }
        return view.alpha
    }

    /**
     * Mirrors the getter: the early return keeps plain alpha from also being written when
     * transitionAlpha succeeded, and a NoSuchMethodError falls through to alpha for this call and
     * every later one.
     */
    fun setTransitionAlphaCompat(view: View, alpha: Float) {
        if (transitionAlphaSupported) {
            try {
                view.transitionAlpha = alpha
                return
            } catch (e: NoSuchMethodError) {
                transitionAlphaSupported = false
            }
        }
        view.alpha = alpha
    }

    companion object {
        @JvmField
        var appContext: Context? = null

        @JvmField
        var emptyState: Boolean? = null

        /**
         * Filled once by hasCnGoogleFeature and never read back there.
         */
        @JvmField
        var isWatch: Boolean? = null

        /**
         * Null means the feature has not been queried yet; after the first query the cached answer
         * is reused.
         */
        @JvmField
        var hasCnGoogleCache: Boolean? = null

        @JvmField
        var cacheFlagI: Boolean? = null

        @JvmField
        var cacheFlagJ: Boolean? = null

        @JvmField
        var cachedField: Field? = null

        @JvmField
        var cachedFlagL: Boolean = false

        /**
         * Starts true and is only ever set to false, so one failed transitionAlpha call switches
         * every later call to plain alpha.
         */
        @JvmField
        var transitionAlphaSupported: Boolean = true

        @JvmField
        val savedStateCreator = SavedStateCreator()

        @JvmField
        val closedEmpty = NamedSymbol("CLOSED_EMPTY", 3)

        @JvmField
        val noOwner = NamedSymbol("NO_OWNER", 3)

        /**
         * Monitor shared by getStoredSecret, storeSecret and readSecret; JVM monitors are
         * reentrant, so getStoredSecret can call the other two while holding it.
         */
        @JvmField
        val lock = Any()

        /**
         * An empty collection returns null straight away and a List is indexed directly; any other
         * iterable is walked to its end, so the cost is linear. A trailing null element and an
         * empty input both give null.
         */
        @JvmStatic
        fun lastOrNullOf(iterable: Iterable<*>): Any? {
            if (iterable is Collection<*>) {
                if (iterable.isEmpty()) return null
                if (iterable is List<*>) return iterable[iterable.size - 1]
            }
            val iterator = iterable.iterator()
            if (iterator.hasNext()) {
                var last: Any?
                do {
                    last = iterator.next()
                } while (iterator.hasNext())
                return last
            }
            return null
        }

        @JvmStatic
        @Throws(
            IOException::class,
            InvalidAlgorithmParameterException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class,
            CertificateException::class
        )
        /**
         * Opens the Android keystore with no load parameter. An alias that exists but cannot be
         * read as a SecretKey is deleted and replaced by createSecretKey, so anything encrypted
         * under the old entry can no longer be decrypted.
         */
        fun getOrCreateSecretKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            var key: SecretKey? = null
            keyStore.load(null)

            if (keyStore.containsAlias("pm_secure_store_v1")) {
                try {
                    val stored = keyStore.getKey("pm_secure_store_v1", null)
                    if (stored is SecretKey) key = stored
                } catch (ignored: Throwable) {
                }
                // Returning here keeps an intact key; deletion below runs only when the entry was
                // unreadable or of another type.
                if (key != null) return key
                try {
                    keyStore.deleteEntry("pm_secure_store_v1")
                } catch (ignored: Throwable) {
                }
            }
            return createSecretKey()
        }

        /**
         * From API 34 the typed read in ParcelApi34 is used; older releases read untyped and
         * return the value only when it is a StoredParcel, so a missing key and a value of another
         * type both give null.
         */
        @JvmStatic
        fun getParcelableCompat(bundle: Bundle, key: String): Any? {
            if (Build.VERSION.SDK_INT >= 34) {
                return ParcelApi34.readParcelable(bundle, key)
            }
            val parcelable: Parcelable? = bundle.getParcelable<Parcelable>(key)
            if (StoredParcel::class.java.isInstance(parcelable)) {
                return parcelable
            }
            return null
        }

        @JvmStatic
        fun installApk(context: Context, path: String): Map<String, Any> {
            try {
                val canonicalFile = File(path).canonicalFile
                val updatesDir = AppUpdateDownloadService.updatesDir(context).canonicalFile
                if (canonicalFile.parentFile == updatesDir) {
                    val name = canonicalFile.name
                    if (Regex("^tellerio_v\\d+\\.apk$").matches(name)) {
                        if (canonicalFile.exists() && canonicalFile.length() > 0L) {
                            if (!isVerifiedApk(context, canonicalFile)) {
                                return mapOf(
                                    "ok" to false,
                                    "message" to "Downloaded APK package verification failed."
                                )
                            }

                            // FileProvider only builds a URI for an authority and path its
                            // provider declares; otherwise it throws and the catch below reports
                            // the message.
                            val apkUri: Uri = FileProvider.getUriForFile(
                                context,
                                context.packageName + ".fileprovider",
                                canonicalFile
                            )

                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                            // A non-Activity context can only start an activity in a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Lets the installer read the content URI, which it could not open
                            // otherwise.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                            context.startActivity(intent)

                            // ok true means the installer screen was started, not that
                            // installation finished.
                            return mapOf("ok" to true)
                        }
                        return mapOf("ok" to false, "message" to "Downloaded APK file not found.")
                    }
                }
                return mapOf("ok" to false, "message" to "Invalid APK location.")
            } catch (error: Throwable) {
                val message = error.message
                val text = message ?: "Failed to launch installer."
                return mapOf("ok" to false, "message" to text)
            }
        }

        @JvmStatic
        fun installDownloadedVersion(context: Context, versionCode: Int) {
            if (versionCode <= 0) {
                mapOf("ok" to false, "message" to "Invalid update version.")
                return
            }
            val filePath = AppUpdateDownloadService.apkFile(context, versionCode).absolutePath
            installApk(context, filePath)
        }

        @JvmStatic
        fun isVerifiedApk(context: Context, file: File): Boolean {
            var verified = false
            try {
                val canonicalFile = file.canonicalFile
                val updatesDir = AppUpdateDownloadService.updatesDir(context).canonicalFile
                if (canonicalFile.parentFile == updatesDir) {
                    val name = canonicalFile.name
                    val match = Regex("^tellerio_v(\\d+)\\.apk$").matchEntire(name)
                    // The file name carries the version code the archive must declare.
                    val expectedVersion = match?.groupValues?.getOrNull(1)?.toLongOrNull()
                    if (expectedVersion != null && canonicalFile.exists() && canonicalFile.length() >= 1024L) {
                        val packageManager = context.packageManager
                        val sdk = Build.VERSION.SDK_INT
                        // The flag matches how signatureDigests reads certificates on the same API
                        // level: signingInfo from API 28, the legacy signatures array below it,
                        // and the flags object required from API 33.
                        val archiveInfo: PackageInfo? = if (sdk >= 33) {
                            packageManager.getPackageArchiveInfo(
                                canonicalFile.absolutePath,
                                ApiCompat.packageInfoFlagsSigning()
                            )
                        } else if (sdk >= 28) {
                            packageManager.getPackageArchiveInfo(
                                canonicalFile.absolutePath,
                                PackageManager.GET_SIGNING_CERTIFICATES
                            )
                        } else {
                            packageManager.getPackageArchiveInfo(
                                canonicalFile.absolutePath,
                                PackageManager.GET_SIGNATURES
                            )
                        }

                        if (archiveInfo != null && archiveInfo.packageName == context.packageName) {
                            // From API 28 the long code is read so a nonzero major part would make
                            // it differ from the name's number.
                            val version =
                                if (sdk >= 28) archiveInfo.longVersionCode else archiveInfo.versionCode.toLong()
                            // versionInfo reports 1 when it cannot read the package, so installed
                            // is then taken as 1; the 0 default applies only if the entry is not
                            // an Int.
                            val installedVersion =
                                ((versionInfo(context)["versionCode"] as? Int) ?: 0).toLong()
                            // Example: tellerio_v42.apk must declare version 42, and the
                            // installed version must be below 42.
                            if (version == expectedVersion && version > installedVersion) {
                                // If the installed signatures cannot be read the set is empty and
                                // the check at the next condition fails, so a read error never
                                // passes verification.
                                val installedDigests: Set<String> = try {
                                    val installedManager = context.packageManager
                                    signatureDigests(
                                        if (sdk >= 33) {
                                            installedManager.getPackageInfo(
                                                context.packageName,
                                                ApiCompat.packageInfoFlagsSigning()
                                            )
                                        } else if (sdk >= 28) {
                                            installedManager.getPackageInfo(
                                                context.packageName,
                                                PackageManager.GET_SIGNING_CERTIFICATES
                                            )
                                        } else {
                                            installedManager.getPackageInfo(
                                                context.packageName,
                                                PackageManager.GET_SIGNATURES
                                            )
                                        }
                                    )
                                } catch (e: Throwable) {
                                    emptySet()
                                }

                                val candidateDigests = signatureDigests(archiveInfo)
                                // One shared digest is enough: candidate digests {x, y} against
                                // installed {y} set verified and stop the loop.
                                if (installedDigests.isNotEmpty() && candidateDigests.isNotEmpty()) {
                                    for (digest in candidateDigests) {
                                        if (installedDigests.contains(digest)) {
                                            verified = true
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (ignored: Throwable) {
            }
            return verified
        }

        @JvmStatic
        fun hasCnGoogleFeature(context: Context): Boolean {
            val packageManager = context.packageManager
            if (isWatch == null) {
                isWatch = packageManager.hasSystemFeature("android.hardware.type.watch")
            }
            var cnGoogle = hasCnGoogleCache
            if (cnGoogle == null) {
                cnGoogle = context.packageManager.hasSystemFeature("cn.google")
                hasCnGoogleCache = cnGoogle
            }
            return cnGoogle && (!PlatformLevel.isNewPlatform() || Build.VERSION.SDK_INT >= 30)
        }

        @JvmStatic
        fun interleave(first: String, second: String): String? {
            val difference = first.length - second.length
            // first must be as long as second or one character longer, e.g. "ace" and "bd" give
            // "abcde". Any other difference goes to Errors.invalidArgument, which throws.
            if (difference in 0..1) {
                val maxLength = first.length + second.length

                val sb = StringBuilder(maxLength)
                for (i in first.indices) {
                    sb.append(first[i])

                    // On the last index of a longer first string this test fails, so its final
                    // character is appended alone.
                    if (second.length > i) sb.append(second[i])
                }

                return sb.toString()
            }
            Errors.invalidArgument("Invalid input received")
            return null
        }

        @JvmStatic
        fun getStoredSecret(
            context: Context,
            name: String,
            prefsName: String,
            legacyKey: String
        ): String? {
            synchronized(lock) {
                val sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

                // Trimming makes a whitespace-only stored value count as absent, which lets the
                // legacy value take over.
                val value = readSecret(context, name)?.trim()
                if (!value.isNullOrEmpty()) {
                    if (sharedPreferences.contains(legacyKey)) {
                        sharedPreferences.edit().remove(legacyKey).apply()
                    }
                    return value
                }

                // Migrate a plain legacy value into the encrypted store.
                val legacyValue = sharedPreferences.getString(legacyKey, null)?.trim()
                if (!legacyValue.isNullOrEmpty()) {
                    if (storeSecret(context, name, legacyValue)) {
                        sharedPreferences.edit().remove(legacyKey).apply()
                    }
                    return legacyValue
                }

                if (sharedPreferences.contains(legacyKey)) {
                    sharedPreferences.edit().remove(legacyKey).apply()
                }
                return null
            }
        }

        @JvmStatic
        fun toResult(state: Any?): Result<Any?> {
            if (state is CompletedWithError) {
                return Result.failure(state.cause)
            }
            return Result.success(state)
        }

        // Multiplies two longs, clamping to Long.MAX_VALUE / Long.MIN_VALUE on overflow.
        @JvmStatic
        fun multiplySaturated(a: Long, b: Long): Long {
            // The sum of leading zeros of a, its complement, b and its complement measures how
            // many bits the product can need. Above 65 it always fits: for a = b = 1000 each value
            // has 54 leading zeros and each complement 0, giving 108, so the plain product is
            // returned.
            val naz = java.lang.Long.numberOfLeadingZeros(a) +
                java.lang.Long.numberOfLeadingZeros(a.inv()) +
                java.lang.Long.numberOfLeadingZeros(b) +
                java.lang.Long.numberOfLeadingZeros(b.inv())
            if (naz > 65) return a * b

            // The unsigned shift yields 1 when the signs differ, and Long.MAX_VALUE plus 1 wraps
            // to Long.MIN_VALUE; equal signs give Long.MAX_VALUE.
            val limit = Long.MAX_VALUE + ((a xor b) ushr 63)
            // Below 64 the product overflows for certain. The MIN_VALUE case is excluded because
            // -1 times MIN_VALUE wraps to MIN_VALUE and divided by -1 gives MIN_VALUE again, so
            // the division check would accept it. Otherwise the product is kept only if dividing
            // by a gives b back.
            if (!(naz < 64 || (b == Long.MIN_VALUE && a < 0L))) {
                val product = a * b
                if (a == 0L || product / a == b) return product
            }
            return limit
        }

        @JvmStatic
        fun storeSecret(context: Context, name: String, value: String?): Boolean {
            val key = name.trim()
            if (key.isEmpty()) return false

            if (value == null) {
                val preferenceKey = key.trim()
                if (preferenceKey.isEmpty()) {
                    return true
                }
                synchronized(lock) {
                    try {
                        context.getSharedPreferences("pm_secure_prefs", Context.MODE_PRIVATE)
                            .edit().remove(preferenceKey).apply()
                    } catch (ignored: Throwable) {
                    }
                }
                return true
            }
            synchronized(lock) {
                val preferences = context.getSharedPreferences("pm_secure_prefs", Context.MODE_PRIVATE)
                try {
                    val payload = encryptAesGcm(value, getOrCreateSecretKey())
                    preferences.edit().putString(key, payload).apply()
                    return true
                } catch (ignored: Throwable) {
                }
                try {
                    // The pause runs while lock is held, so every other secret read or write waits
                    // for it.
                    Thread.sleep(40L)
                    val payload = encryptAesGcm(value, getOrCreateSecretKey())
                    preferences.edit().putString(key, payload).apply()
                    return true
                } catch (ignored: Throwable) {
                }
                // Last resort: drop the key and all stored secrets, then store with a fresh key.
                try {
                    val keyStore = KeyStore.getInstance("AndroidKeyStore")
                    keyStore.load(null)
                    if (keyStore.containsAlias("pm_secure_store_v1")) keyStore.deleteEntry("pm_secure_store_v1")
                } catch (ignored: Throwable) {
                }
                try {
                    // Clears every name, not only this one: the other entries were encrypted under
                    // the deleted key and could no longer be decrypted.
                    context.getSharedPreferences(
                        "pm_secure_prefs", Context.MODE_PRIVATE
                    ).edit().clear().apply()
                } catch (ignored: Throwable) {
                }
                // Both edits go to the same preferences file and are applied in call order, so
                // this put lands after the clear.
                return try {
                    val payload = encryptAesGcm(value, createSecretKey())
                    preferences.edit().putString(key, payload).apply()
                    true
                } catch (ignored: Throwable) {
                    false
                }
            }
        }

        @JvmStatic
        fun removeIfRange(
            list: MutableList<Any?>,
            predicate: ElementPredicate,
            start: Int,
            end: Int
        ) {
            for (i in list.size - 1 downTo end + 1) {
                if (predicate.apply(list[i])) {
                    list.removeAt(i)
                }
            }
            for (i in end - 1 downTo start) {
                list.removeAt(i)
            }
        }

        @JvmStatic
        fun startUndispatched(coroutine: ScopeJob, receiver: ScopeJob, block: SuspendBlock2): Any? {
            val result: Any? = try {
                block.invoke(receiver, coroutine)
            } catch (e: Throwable) {
                CompletedWithError(e, false)
            }
            if (result === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            val state = coroutine.makeCompletingOnce(result)
            if (state === JobStates.COMPLETING_WAITING_CHILDREN) {
                return COROUTINE_SUSPENDED
            }
            if (state is CompletedWithError) {
                throw state.cause
            }
            return JobStates.unboxState(state)
        }

        @JvmStatic
        fun toImmutableWrapper(iterable: Iterable<*>): ListHolder {
            val list: ReadOnlyList
            if (iterable is Collection<*>) {
                list = ReadOnlyList.copyOf(iterable)
            } else {
                val iterator = iterable.iterator()
                if (!iterator.hasNext()) {
                    list = ReadOnlyList.EMPTY
                } else {
                    val first = iterator.next()
                    if (!iterator.hasNext()) {
                        list = ReadOnlyList.of(first)
                    } else {
                        val builder = ArgBuilder(4)
                        builder.append(first)

                        while (iterator.hasNext()) {
                            builder.append(iterator.next())
                        }

                        list = builder.build()
                    }
                }
            }
            return ListHolder(13, list)
        }

        @JvmStatic
        fun attachHandleIfNeeded(viewModel: TaggedViewModel, registry: StateRegistry, lifecycle: LifecycleHandle) {
            val tagged = synchronized(viewModel.tags) {
                viewModel.tags["androidx.lifecycle.savedstate.vm.tag"]
            }
            val controller = tagged as StateHandleController?
            if (controller != null && !controller.isAttached) {
                controller.attachToLifecycle(registry, lifecycle)
                val state = (lifecycle as LifecycleRegistryImpl).currentState
                if (state != LifecycleState.INITIALIZED && state < LifecycleState.STARTED) {
                    lifecycle.addObserver(RecreationObserver(1, lifecycle, registry))
                    return
                }
                registry.scheduleRecreation()
            }
        }

        @JvmStatic
        suspend fun awaitClose(scope: ProducerChannel, block: CloseBlock) {
            if (coroutineContext[JobKey.KEY] !== scope) {
                Errors.invalidState("awaitClose() can only be invoked from the producer context")
                return
            }
            try {
                suspendCancellableCoroutine<Unit> { continuation ->
                    scope.invokeOnClose(ResumeOnClose(continuation))
                }
            } finally {
                block.invoke()
            }
        }

        @JvmStatic
        fun checkedAdd(a: Long, b: Long): Long {
            if (!(a xor b < 0L || (a xor (a + b)) >= 0L)) {
                throw ArithmeticException("overflow: checkedAdd($a, $b)")
            }
            return a + b
        }

        @JvmStatic
        fun cleanupDownloads(context: Context) {
            synchronized(AppUpdateDownloadService.dirLock) {
                try {
                    val installedVersionCode =
                        (versionInfo(context)["versionCode"] as? Int) ?: 0
                    if (installedVersionCode <= 0) return

                    val preferences = context.getSharedPreferences(
                        "pm_app_update_dl", Context.MODE_PRIVATE
                    )
                    val editor = preferences.edit()
                    var removedStale = false
                    var removedAny = false
                    var removedFuture = false

                    val dir = File(context.cacheDir, "apk_updates")
                    // Files of a newer download that is still in progress must not be touched.
                    val preserveActive = AppUpdateDownloadService.currentVersionCode > installedVersionCode &&
                            (AppUpdateDownloadService.currentStatus == "starting" ||
                                    AppUpdateDownloadService.currentStatus == "downloading" ||
                                    AppUpdateDownloadService.currentStatus == "waiting_network" ||
                                    AppUpdateDownloadService.currentStatus == "assembling")

                    if (dir.exists() && dir.isDirectory) {
                        val pattern = Regex("^tellerio_v(\\d+)\\..*$")
                        val files = dir.listFiles()
                        if (files != null) {
                            for (file in files) {
                                val name = file.name
                                // The pattern accepts any extension, so every file named with a
                                // version is covered, not only finished archives.
                                val vc = pattern.matchEntire(name)?.groupValues?.getOrNull(1)?.toIntOrNull()

                                // A file whose version is already installed is deleted together
                                // with its metadata, e.g. installed 42 removes
                                // tellerio_v41.apk and total_41.
                                if (vc != null && vc <= installedVersionCode) {
                                    if (file.delete()) removedStale = true
                                    editor.remove("total_$vc")
                                    editor.remove("etag_$vc")
                                    editor.remove("probeUrl_$vc")
                                    editor.remove("verName_$vc")
                                    editor.remove("url_$vc")
                                    editor.remove("sha256_$vc")
                                    removedAny = true
                                } else if (vc != null && vc > installedVersionCode) {
                                    removedFuture = true
                                } else if (vc == null && !preserveActive) {
                                    file.delete()
                                }
                            }
                        }
                        // The directory itself goes only when empty and no active download could
                        // be writing into it.
                        if (!preserveActive) {
                            val remaining = dir.listFiles()
                            if (remaining == null || remaining.isEmpty()) dir.delete()
                        }
                    }

                    // A second pass over all keys removes metadata whose files are already gone,
                    // using the same cut-off as the file loop.
                    val metaPattern = Regex("^(?:total|etag|probeUrl|verName|url|sha256)_(\\d+)\$")
                    for (key in preferences.all.keys) {
                        val vc = metaPattern.matchEntire(key)?.groupValues?.getOrNull(1)?.toIntOrNull()
                        if (vc != null && vc <= installedVersionCode) {
                            editor.remove(key)
                            removedAny = true
                        }
                    }

                    val shouldResetState =
                        AppUpdateDownloadService.currentVersionCode in 1..installedVersionCode
                    if (shouldResetState) {
                        AppUpdateDownloadService.currentStatus = "idle"
                        AppUpdateDownloadService.currentVersionCode = 0
                        AppUpdateDownloadService.currentVersionName = ""
                        AppUpdateDownloadService.currentUrl = ""
                        AppUpdateDownloadService.currentReceivedBytes = 0L
                        AppUpdateDownloadService.currentTotalBytes = 0L
                        AppUpdateDownloadService.currentSpeedBps = 0L
                        AppUpdateDownloadService.currentFilePath = ""
                        AppUpdateDownloadService.currentError = ""
                    }

                    // Notifications are cancelled only when something stale went away or the
                    // status was reset, no newer download is active and no newer file remains.
                    if (!preserveActive && (removedStale || shouldResetState) && !removedFuture) {
                        val nm =
                            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                        nm?.cancel(9401)
                        nm?.cancel(9402)
                    }

                    if (removedAny) editor.apply()
                } catch (ignored: Throwable) {
                }
            }
        }

        @JvmStatic
        fun restoreState(restoredState: Bundle?, defaultState: Bundle?): RestoredStateHandle? {
            if (restoredState == null) {
                if (defaultState == null) {
                    return RestoredStateHandle()
                }
                val state = HashMap<String, Any?>()
                for (key in defaultState.keySet()) {
                    state[key] = defaultState.get(key)
                }
                return RestoredStateHandle(state)
            }

            val classLoader = RestoredStateHandle::class.java.classLoader!!
            // The class loader is set before reading so the Parcelable lists can be unmarshalled.
            restoredState.classLoader = classLoader
            val keys: ArrayList<*>? = restoredState.getParcelableArrayList<Parcelable>("keys")
            val values: ArrayList<*>? = restoredState.getParcelableArrayList<Parcelable>("values")
            if (keys != null && values != null && keys.size == values.size) {
                val destination = LinkedHashMap<String, Any?>()
                for (i in 0 until keys.size) {
                    destination[keys[i] as String] = values[i]
                }
                return RestoredStateHandle(destination)
            }
            Errors.invalidState("Invalid bundle passed as restored state")
            return null
        }

        @JvmStatic
        fun createForOrientation(layoutManager: ObjectUtils, orientation: Int): AppHelper? {
            if (orientation != 0) {
                if (orientation == 1) {
                    return LinearOrientationHelper(layoutManager)
                }
                Errors.invalidArgument("invalid orientation")
                return null
            }
            return LinearOrientationHelper(layoutManager)
        }

        // Payload layout: 12-byte IV followed by the ciphertext with its 16-byte tag.
        @JvmStatic
        @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        /**
         * 28 bytes is the 12-byte IV plus the 16-byte tag with empty ciphertext. A wrong key or
         * altered payload makes doFinal throw, which readSecret catches to retry or drop the
         * entry.
         */
        fun decryptAesGcm(payloadBase64: String, key: SecretKey): String? {
            val payload = Base64.decode(payloadBase64, Base64.NO_WRAP)
            if (payload.size >= 28) {
                val iv = payload.copyOfRange(0, 12)
                val ciphertext = payload.copyOfRange(12, payload.size)

                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                val plaintext = cipher.doFinal(ciphertext)
                return String(plaintext!!, Charsets.UTF_8)
            }
            Errors.invalidArgument("Ciphertext payload too short.")
            return null
        }

        @JvmStatic
        fun divideRounded(
            p: Long,
            q: Long,
            mode: RoundingMode
        ): Long {
            val div = p / q
            val rem = p - (q * div)

            if (rem == 0L) {
                return div
            }

            // Yields -1 when p and q have different signs and 1 otherwise, the direction of any
            // increment.
            val signum = ((p xor q) shr 63).toInt() or 1

            val increment = when (mode) {
                // Reached only with a nonzero remainder, since an exact quotient returned earlier.
                RoundingMode.UNNECESSARY -> {
                    MathChecks.checkRoundingUnnecessary(rem == 0L)
                    false
                }

                RoundingMode.DOWN -> false
                RoundingMode.FLOOR -> signum < 0
                RoundingMode.UP -> true
                RoundingMode.CEILING -> signum > 0
                RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                    val absRem = Math.abs(rem)
                    // Equals 2|rem| - |q| without doubling, so its sign says whether the remainder
                    // is above, below or exactly half the divisor.
                    val pivot = absRem - (Math.abs(q) - absRem)

                    if (pivot == 0L) {
                        mode == RoundingMode.HALF_UP || (mode == RoundingMode.HALF_EVEN && (div and 1L) != 0L)
                    } else {
                        pivot > 0L
                    }
                }

                else -> throw AssertionError()
            }

            return if (increment) div + signum else div
        }

        @JvmStatic
        suspend fun emitAllFromChannel(collector: FlowSink, channel: ProducerChannel, consume: Boolean) {
            if (collector is ThrowingSink) {
                throw collector.error
            }
            var failure: Throwable? = null
            try {
                val iterator = BufferIterator(channel.buffer)
                while (iterator.hasNext()) {
                    val element = iterator.receiveResult
                    if (element === ChannelSymbols.NO_RECEIVE_RESULT) {
                        throw IllegalStateException("`hasNext()` has not been invoked")
                    }
                    iterator.receiveResult = ChannelSymbols.NO_RECEIVE_RESULT
                    if (element === ChannelSymbols.CHANNEL_CLOSED) {
                        throw iterator.channel.receiveException()
                    }
                    collector.emit(element)
                }
            } catch (e: Throwable) {
                failure = e
                throw e
            } finally {
                if (consume) {
                    var cancellation: CancellationException? = null
                    if (failure != null) {
                        cancellation = failure as? CancellationException
                        if (cancellation == null) {
                            cancellation = CancellationException("Channel was consumed, consumer had failed")
                            cancellation.initCause(failure)
                        }
                    }
                    channel.cancel(cancellation)
                }
            }
        }

        @JvmStatic
        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        /**
         * No IV is supplied, so the provider generates a random one, as the key's
         * randomized-encryption setting requires; it is read back and placed before the ciphertext
         * in the Base64 payload.
         */
        fun encryptAesGcm(plaintext: String, key: SecretKey): String? {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val iv = cipher.iv
            if (iv != null && iv.size == 12) {
                val input = plaintext.toByteArray(Charsets.UTF_8)
                val ciphertext = cipher.doFinal(input)

                val payload = ByteArray(ciphertext.size + 12)
                System.arraycopy(iv, 0, payload, 0, 12)
                System.arraycopy(ciphertext, 0, payload, 12, ciphertext.size)

                return Base64.encodeToString(payload, Base64.NO_WRAP)
            }
            Errors.invalidState("Unexpected AES-GCM IV length.")
            return null
        }

        @JvmStatic
        fun enumValueSet(entries: Array<Enum<*>>): EnumEntryList {
            return EnumEntryList(entries)
        }

        @JvmStatic
        fun charsEqual(
            first: Char,
            second: Char,
            ignoreCase: Boolean
        ): Boolean {
            if (first == second) return true
            if (!ignoreCase) return false

            val left = first.uppercaseChar()
            val right = second.uppercaseChar()
            return left == right || left.lowercaseChar() == right.lowercaseChar()
        }

        @JvmStatic
        fun escapeBytes(bytes: ByteSequence): String {
            val builder = StringBuilder(bytes.size())

            for (i in 0 until bytes.size()) {
                val b = bytes.byteAt(i).toInt()
                when (b) {
                    34 -> builder.append("\\\"")
                    39 -> builder.append("\\'")
                    92 -> builder.append("\\\\")
                    7 -> builder.append("\\a")
                    8 -> builder.append("\\b")
                    9 -> builder.append("\\t")
                    10 -> builder.append("\\n")
                    11 -> builder.append("\\v")
                    12 -> builder.append("\\f")
                    13 -> builder.append("\\r")
                    else -> if (b >= 32 && b <= 126) {
                        builder.append(b.toChar())
                    } else {
                        // Octal escape of the (sign-extended) byte value.
                        builder.append('\\')
                        // Only the low two bits are used for the first digit, so a sign-extended
                        // byte still gives three digits: byte 0xFF becomes -1 and prints as \377,
                        // byte 0 as \000.
                        builder.append(((b ushr 6 and 3) + 48).toChar())
                        builder.append(((b ushr 3 and 7) + 48).toChar())
                        builder.append(((b and 7) + 48).toChar())
                    }
                }
            }

            return builder.toString()
        }

        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun signatureDigests(packageInfo: PackageInfo?): Set<String> {
            if (packageInfo != null) {
                val signatures: Array<out Signature?>? = if (Build.VERSION.SDK_INT >= 28) {
                    val signingInfo = packageInfo.signingInfo ?: return emptySet()
                    if (signingInfo.hasMultipleSigners()) {
                        signingInfo.apkContentsSigners
                    } else {
                        signingInfo.signingCertificateHistory
                    }
                } else {
                    packageInfo.signatures
                }

                if (signatures != null) {
                    // digest() resets the MessageDigest after each call, so one instance serves
                    // every signature.
                    val digest = MessageDigest.getInstance("SHA-256")
                    val result = HashSet<String>(signatures.size)
                    for (signature in signatures) {
                        if (signature != null) {
                            val bytes = signature.toByteArray()
                            if (bytes != null) {
                                result.add(digest.digest(bytes).joinToString("") { "%02x".format(it) })
                            }
                        }
                    }
                    return result
                }
            }
            return emptySet()
        }

        @JvmStatic
        fun firstNonNull(first: Any?, second: Any?): Any? {
            if (first != null) {
                return first
            }
            if (second != null) return second
            NullErrors.nullValue("Both parameters are null")
            return null
        }

        // Binary (Stein's) GCD.
        @JvmStatic
        fun gcd(a: Long, b: Long): Long {
            MathChecks.checkNonNegative("a", a)
            MathChecks.checkNonNegative("b", b)

            if (a == 0L) {
                return b
            }
            if (b == 0L) {
                return a
            }

            val aTwos = java.lang.Long.numberOfTrailingZeros(a)
            var a = a shr aTwos
            val bTwos = java.lang.Long.numberOfTrailingZeros(b)
            var b = b shr bTwos

            while (a != b) {
                val delta = a - b
                val minDeltaOrZero = delta and (delta shr 63)
                a = delta - minDeltaOrZero - minDeltaOrZero
                b += minDeltaOrZero
                a = a shr java.lang.Long.numberOfTrailingZeros(a)
            }

            return a shl Math.min(aTwos, bTwos)
        }

        @JvmStatic
        @Throws(
            InvalidAlgorithmParameterException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class
        )
        /**
         * Builds a 256-bit AES key for GCM without padding inside the Android keystore under the
         * store alias; randomized encryption means callers cannot choose the IV when encrypting,
         * which encryptAesGcm respects.
         */
        fun createSecretKey(): SecretKey {
            val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder("pm_secure_store_v1", 3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
            generator.init(spec)
            return generator.generateKey()
        }

        @JvmStatic
        fun readSecret(context: Context, name: String): String? {
            val key = name.trim()
            if (key.isEmpty()) return null

            synchronized(lock) {
                val preferences =
                    context.getSharedPreferences("pm_secure_prefs", Context.MODE_PRIVATE)
                val encoded = preferences.getString(key, null)

                if (encoded == null) return null
                if (encoded.isEmpty()) {
                    preferences.edit().remove(key).apply()
                    return null
                }

                try {
                    return decryptAesGcm(encoded, getOrCreateSecretKey())
                } catch (ignored: Throwable) {
                }
                try {
                    Thread.sleep(40L)
                    return decryptAesGcm(encoded, getOrCreateSecretKey())
                } catch (ignored: Throwable) {
                    preferences.edit().remove(key).apply()
                }
            }
            return null
        }

        @JvmStatic
        fun firstOrDefault(collection: Collection<*>, default: String): Any? {
            val iterator = collection.iterator()

            return if (iterator.hasNext()) iterator.next() else default
        }

        @JvmStatic
        fun versionInfo(context: Context): Map<String, Any> {
            return try {
                val packageManager = context.packageManager
                val sdk = Build.VERSION.SDK_INT
                val packageInfo = if (sdk >= 33) {
                    packageManager.getPackageInfo(context.packageName, ApiCompat.packageInfoFlagsNone())
                } else {
                    packageManager.getPackageInfo(context.packageName, 0)
                }
                val versionCode = if (sdk >= 28) packageInfo.longVersionCode.toInt() else packageInfo.versionCode
                val versionName = packageInfo.versionName ?: "1.0.0"
                mapOf("versionCode" to versionCode, "versionName" to versionName)
            } catch (e: Throwable) {
                mapOf("versionCode" to 1, "versionName" to "1.0.0")
            }
        }

        @JvmStatic
        fun lastElement(iterable: Iterable<*>): Any? {
            if (iterable is List<*>) {
                if (iterable.isEmpty()) throw NoSuchElementException()
                return iterable[iterable.size - 1]
            }
            val iterator = iterable.iterator()
            var last: Any?
            do {
                last = iterator.next()
            } while (iterator.hasNext())
            return last
        }
    }
}
