/*
 * Exercises Android support pieces under Robolectric: a background tint helper, saved-state
 * parcelling and bundle restore, an orientation helper, an observable value, recyclable factories,
 * a key/value iterator, saved-state handle attachment and a coroutine exception handler. Each test
 * builds the piece directly, drives it through its calls and then asserts on the view, bundle or
 * collection it changes.
 */
package unnamed

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.view.View
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AndroidFragmentsTest {
    /**
     * A plain View that also implements TintableView, so a tint set through
     * view.backgroundTintList can be checked against the helper's own list.
     */
    class TintedView : View(RuntimeEnvironment.getApplication()), TintableView
    /**
     * StoredParcel that writes nothing; it is only put into a Bundle and read back by identity.
     */
    class Stored : StoredParcel {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {}
    }

    @Test
    fun backgroundTintPrefersTheViewsOwnTint() {
        val view = TintedView().apply { background = ColorDrawable(Color.WHITE) }
        val helper = BackgroundTintHelper(view)
        // Setting a list on the helper applies it at once as a SRC_IN filter on the background;
        // PorterDuffColorFilter equality compares colour and mode.
        helper.setBackgroundTintList(ColorStateList.valueOf(Color.RED))
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.background.colorFilter)
        view.backgroundTintList = ColorStateList.valueOf(Color.BLUE)
        // The helper still holds red, yet re-applying yields blue, so the view's own tint wins.
        helper.applyBackgroundTint()
        assertEquals(PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.background.colorFilter)
    }

    @Test
    fun savedStateRoundTripsAndRestores() {
        val parcel = Parcel.obtain()
        // The parcel must be rewound to 0 before reading; CREATOR then gives back the EMPTY_STATE
        // singleton itself, not a copy.
        AbsSavedState.EMPTY_STATE.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertSame(AbsSavedState.EMPTY_STATE, AbsSavedState.CREATOR.createFromParcel(parcel))
        // Wrapping EMPTY_STATE reports a null superState, while passing null as the super state is
        // refused.
        assertNull(object : AbsSavedState(AbsSavedState.EMPTY_STATE) {}.superState)
        assertThrows(IllegalArgumentException::class.java) { object : AbsSavedState(null) {} }

        val defaults = Bundle().apply { putString("a", "1") }
        // With no saved bundle, the defaults bundle supplies the values.
        assertEquals(mapOf("a" to "1"), AppHelper.restoreState(null, defaults)!!.values)
        val saved = Bundle().apply {
            putStringArrayList("keys", arrayListOf("k"))
            putStringArrayList("values", arrayListOf("v"))
        }
        assertEquals(mapOf("k" to "v"), AppHelper.restoreState(saved, defaults)!!.values)
        // One key with zero values is a mismatch, and restoreState throws IllegalStateException.
        saved.putStringArrayList("values", arrayListOf())
        assertThrows(IllegalStateException::class.java) { AppHelper.restoreState(saved, null) }

        val stored = Stored()
        val bundle = Bundle().apply { putParcelable("s", stored); putParcelable("b", Bundle()) }
        // getParcelableCompat returns the stored object by identity, and null when the entry is a
        // Bundle rather than a StoredParcel.
        assertSame(stored, AppHelper.getParcelableCompat(bundle, "s"))
        assertNull(AppHelper.getParcelableCompat(bundle, "b"))
    }

    @Test
    fun orientationHelperAndTransitionAlpha() {
        // Orientation 1 yields a LinearOrientationHelper, and 2 is refused with
        // IllegalArgumentException.
        val helper = AppHelper.createForOrientation(ObjectUtils(), 1)!!
        assertTrue(helper is LinearOrientationHelper)
        assertThrows(IllegalArgumentException::class.java) { AppHelper.createForOrientation(ObjectUtils(), 2) }
        val view = View(RuntimeEnvironment.getApplication())
        helper.setTransitionAlphaCompat(view, 0.25f)
        // Transition alpha is kept apart from the ordinary alpha, which stays at 1.
        assertEquals(0.25f, helper.getTransitionAlphaCompat(view), 0f)
        assertEquals(1f, view.alpha, 0f)
    }

    @Test
    fun observableValueTellsEachValueOnceOnTheMainThread() {
        val value = MutableObservableValue()
        val seen = mutableListOf<Any?>()
        // setValue delivers "a", and dispatchValue(null) adds nothing more, so the observer sees
        // each value once.
        value.observeForever { seen += it }
        value.setValue("a")
        value.dispatchValue(null)
        assertEquals(listOf<Any?>("a"), seen)
        var error: Throwable? = null
        // The exception is caught inside the worker thread and checked after join; setValue off
        // the main thread must throw IllegalStateException.
        Thread { error = runCatching { value.setValue("b") }.exceptionOrNull() }.apply { start(); join() }
        assertTrue(error is IllegalStateException)
    }

    @Test
    fun factoriesAndHolders() {
        // Kind 0 ignores the null class argument and builds a FlaggedRecyclable with its flag set.
        assertTrue((Factory(0).createInstance(null) as FlaggedRecyclable).flag)
        val holder = RecyclableHolder.EMPTY.createInstance(null) as RecyclableHolder
        holder.clear()
        // Kind 2 instantiates the class it is given, but asking it for FlaggedRecyclable fails
        // with a RuntimeException.
        assertTrue(Factory(2).createInstance(RecyclableHolder::class.java) is RecyclableHolder)
        assertThrows(RuntimeException::class.java) { Factory(2).createInstance(FlaggedRecyclable::class.java) }
        // clear passes while the buffer is empty, but throws IllegalStateException once the buffer
        // reports one item.
        holder.buffer.items = arrayOf("x")
        holder.buffer.size = 1
        assertThrows(IllegalStateException::class.java) { holder.clear() }
    }

    @Test
    fun collectionIteratorRemovesWithoutSkipping() {
        val source = ItemSource(arrayOf("a", "b", "c"), arrayOf(1, 2, 3))
        // Index 1 walks the values and index 0 the keys. Removing after next drops the whole pair
        // from the shared source, so a new key iterator then sees only b and c.
        val values = CollectionIterator(source, 1)
        assertEquals(1, values.next())
        values.remove()
        assertEquals(listOf<Any?>(2, 3), values.asSequence().toList())
        assertEquals(listOf<Any?>("b", "c"), CollectionIterator(source, 0).asSequence().toList())
        // Two removes in a row end in IllegalStateException.
        assertThrows(IllegalStateException::class.java) { values.remove(); values.remove() }
    }

    @Test
    fun stateHandleAttachesAndDefersRecreationUntilStarted() {
        val model = TaggedViewModel()
        val controller = StateHandleController("h", RestoredStateHandle())
        // The controller is found through the model's tag map under this exact key string.
        model.tags["androidx.lifecycle.savedstate.vm.tag"] = controller
        val registry = StateRegistry()
        val lifecycle = LifecycleRegistryImpl().apply { currentState = LifecycleState.CREATED }
        // Attaching while CREATED registers the handle under its name "h" but does not yet
        // schedule recreation.
        AppHelper.attachHandleIfNeeded(model, registry, lifecycle)
        assertTrue(controller.isAttached)
        assertSame(controller.handle, registry.handles["h"])
        assertFalse(registry.recreationScheduled)
        // Only the later move to STARTED sets recreationScheduled, so the deferral is tied to
        // lifecycle changes after the attach.
        lifecycle.currentState = LifecycleState.STARTED
        assertTrue(registry.recreationScheduled)

        val other = StateRegistry()
        // A controller that is already attached is not attached again to a second registry.
        AppHelper.attachHandleIfNeeded(model, other, LifecycleRegistryImpl())
        assertTrue(other.handles.isEmpty())
        // A fresh controller with a new lifecycle in its default state has recreation scheduled
        // during the attach itself.
        model.tags["androidx.lifecycle.savedstate.vm.tag"] = StateHandleController("g", RestoredStateHandle())
        AppHelper.attachHandleIfNeeded(model, other, LifecycleRegistryImpl())
        assertTrue(other.recreationScheduled)
    }

    @Test
    fun androidExceptionHandlerIsFoundByItsKey() {
        val handler = AndroidExceptionHandler()
        // Looking up HandlerKey.KEY in a context that holds the handler returns that same object.
        assertSame(handler, (EmptyCoroutineContext + handler)[HandlerKey.KEY])
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 27 for handleException, which must return without throwing; the
        // finally restores the real level so later tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        try {
            handler.handleException(RuntimeException("x"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
