/*
 * Tests three library pieces under Robolectric: IntObjectSparseArray against a TreeMap model,
 * ActivityResult and IntentSenderRequest in Parcel round trips, and ResultRegistry's
 * lifecycle-gated delivery. The registry test uses TestOwner, a hand-driven Lifecycle that records
 * its observers and replays events to them. This lets the test choose exactly when the owner is
 * started, stopped or destroyed.
 */
package library

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.sparse.IntObjectSparseArray
import contract.ResultContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import result.ActivityResult
import result.IntentSenderRequest
import result.ResultRegistry
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    @Test
    fun sparseArrayKeepsKeysInOrderThroughInsertsOverwritesGrowthAndClones() {
        val array = IntObjectSparseArray()
        // The TreeMap gives the expected contents: keys sorted ascending, with a later put to the
        // same key replacing the value.
        val model = TreeMap<Int, String>()
        fun put(key: Int, value: String) {
            array.put(key, value)
            model[key] = value
        }
        // Even keys 0..24 give 13 entries. Then 5 lands between 4 and 6, 100 goes past the end,
        // and 4 overwrites an existing entry, covering a middle insert, an append and a replace.
        for (key in 0..24 step 2) put(key, "v$key")
        put(5, "v5")
        put(100, "v100")
        put(4, "four")

        // Joining the TreeMap's entries gives the format toString must match, e.g. {0=v0, 2=v2,
        // 4=four, 5=v5, 6=v6, ...}.
        assertEquals(model.entries.joinToString(", ", "{", "}"), array.toString())
        assertEquals("four", array.get(4))
        assertNull(array.get(7))
        // A put on the copy must not appear in the original, so clone cannot share its backing
        // storage with the source.
        val copy = array.clone() as IntObjectSparseArray
        copy.put(7, "v7")
        assertNull(array.get(7))
        assertEquals("v7", copy.get(7))
        assertEquals("{}", IntObjectSparseArray().toString())
    }

    /**
     * Writes the value into a fresh Parcel and rewinds to position 0 so the creator reads from the
     * first byte. It then returns the rebuilt object, recycling the parcel afterwards.
     */
    private fun <T : Parcelable> throughParcel(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun resultsComeBackThroughAParcel() {
        val withData = throughParcel(ActivityResult(Activity.RESULT_OK, Intent("picked").putExtra("id", "7")), ActivityResult.CREATOR)
        assertEquals(Activity.RESULT_OK, withData.resultCode)
        assertEquals("7", withData.data!!.getStringExtra("id"))
        // toString must name the code RESULT_OK rather than print its number -1.
        assertEquals("ActivityResult{resultCode=RESULT_OK, data=null}", ActivityResult(Activity.RESULT_OK, null).toString())
        val withoutData = throughParcel(ActivityResult(Activity.RESULT_CANCELED, null), ActivityResult.CREATOR)
        assertEquals(Activity.RESULT_CANCELED, withoutData.resultCode)
        assertNull(withoutData.data)
        // newArray must create an ActivityResult array, not an Object array.
        assertEquals(ActivityResult::class.java, ActivityResult.CREATOR.newArray(1).javaClass.componentType)

        // Robolectric's PendingIntent gives an IntentSender with no binder, which can't be parcelled.
        val sender = ReflectionHelpers.callConstructor(IntentSender::class.java, ClassParameter.from(IBinder::class.java, Binder()))
        // flagsMask 1 and flagsValues 2 differ, so swapping them on write or read would fail the
        // check below.
        val request = throughParcel(IntentSenderRequest(sender, Intent("fill"), 1, 2), IntentSenderRequest.CREATOR)
        assertEquals(sender, request.intentSender)
        assertEquals("fill", request.fillInIntent!!.action)
        assertEquals(listOf(1, 2), listOf(request.flagsMask, request.flagsValues))
    }

    /**
     * A Lifecycle that stays at CREATED and moves only when send is called. It casts every added
     * observer to LifecycleEventObserver, so the registry must register one of that kind.
     */
    private class TestOwner : LifecycleOwner {
        val observers = ArrayList<LifecycleEventObserver>()
        override val lifecycle = object : Lifecycle() {
            override val currentState = State.CREATED
            override fun addObserver(observer: LifecycleObserver) {
                observers.add(observer as LifecycleEventObserver)
            }
            override fun removeObserver(observer: LifecycleObserver) {
                observers.remove(observer)
            }
        }

        /**
         * Iterates over a copy, so an observer may remove itself, as the registry does on
         * ON_DESTROY, while events are being sent.
         */
        fun send(event: Lifecycle.Event) = observers.toList().forEach { it.onStateChanged(this, event) }
    }

    @Test
    fun registryDeliversResultsOnlyWhileStarted() {
        val owner = TestOwner()
        val registry = ResultRegistry()
        val received = ArrayList<String>()
        val contract = object : ResultContract<Unit, String>() {
            override fun parseResult(resultCode: Int, intent: Intent?) = "$resultCode:${intent?.action}"
        }
        registry.register("pick", owner, contract) { received.add(it) }

        // The owner has not been started yet, so the result is held rather than delivered.
        registry.dispatchResult("pick", Activity.RESULT_OK, Intent("picked"))
        assertTrue(received.isEmpty())
        // ON_START delivers the held result through parseResult. RESULT_OK is -1, hence
        // "-1:picked".
        owner.send(Lifecycle.Event.ON_START)
        assertEquals(listOf("-1:picked"), received)
        registry.dispatchResult("pick", 5, null)
        assertEquals("5:null", received.last())

        owner.send(Lifecycle.Event.ON_STOP)
        // This overload hands over a value already parsed, without parseResult. Because the owner
        // is stopped, it waits for the next ON_START.
        registry.dispatchResult("pick", "parsed")
        assertEquals(2, received.size)
        owner.send(Lifecycle.Event.ON_START)
        assertEquals("parsed", received.last())

        // On ON_DESTROY the registry removes its observer, and a later result for "pick" is not
        // delivered.
        owner.send(Lifecycle.Event.ON_DESTROY)
        assertTrue(owner.observers.isEmpty())
        registry.dispatchResult("pick", "late")
        assertEquals(3, received.size)
    }
}
