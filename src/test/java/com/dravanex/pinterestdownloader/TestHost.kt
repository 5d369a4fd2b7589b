/*
 * Shared helpers for the Robolectric tests. They start HomeActivity, collect the texts a view tree
 * shows, and poll the paused main looper while real background threads and the PinSite server
 * work. They also stand in for host parts Robolectric lacks: a bound DownloadVideoService, a fresh
 * database singleton, and a media provider that fills in MIME types. idleUntil is the one waiting
 * primitive; offered is built on it, and the test classes use it for every asynchronous step.
 */
package com.dravanex.pinterestdownloader

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.dravanex.pinterestdownloader.activity.HomeActivity
import com.dravanex.pinterestdownloader.database.PinDatabase
import com.dravanex.pinterestdownloader.dialog.ChooseResolutionDialog
import com.dravanex.pinterestdownloader.fragment.DownloadFragment
import com.dravanex.pinterestdownloader.service.DownloadVideoService
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.FakeMediaProvider
import java.time.Duration

/** What the host does on a device, and waiting for the app's background work. */
object TestHost {
    /**
     * The cast fails if the test application is not a PinApplication.
     */
    val app: PinApplication get() = RuntimeEnvironment.getApplication() as PinApplication

    /** Starts HomeActivity and lets its posted work, the menu among it, run. */
    fun home(intent: Intent = Intent(app, HomeActivity::class.java)): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        // The looper is paused in tests, so work posted during setup runs only here.
        shadowOf(Looper.getMainLooper()).idle()
        return home
    }

    /** The texts that a view and its visible children show. */
    fun texts(view: View): List<String> {
        // An INVISIBLE or GONE view drops its whole subtree, so texts of hidden children never
        // appear.
        if (view.visibility != View.VISIBLE) return emptyList()
        // TextView covers its subclasses, such as Button and EditText. A blank text like "  " adds
        // nothing, and the results come in depth-first order, parent before children.
        val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }

    /** Whether a user sees the view whole: all of it inside its window, and a text on one line. */
    fun shownWhole(view: View): Boolean {
        val shown = Rect()
        // getGlobalVisibleRect is false when nothing shows, and comparing the rectangle with the
        // full size fails a view that is clipped by even one pixel. The line count catches text
        // that wraps.
        return view.getGlobalVisibleRect(shown) && shown.width() == view.width && shown.height() == view.height &&
            (view !is TextView || view.layout.lineCount == 1)
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    fun idleUntil(what: String, condition: () -> Boolean) {
        // 20 seconds of wall time. The condition is checked first, so one that already holds
        // returns without idling.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Each round moves the looper's clock on by 100 ms and runs the tasks due by then. The
            // 20 ms sleep gives real threads time to progress between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Waits for the crawl to end in the resolution dialog, and returns it. */
    fun offered(fragment: DownloadFragment): ChooseResolutionDialog {
        idleUntil("the resolution dialog") {
            // Waits until the fragment exists under the resolution dialog's tag. The cast below
            // fails if another kind of fragment holds that tag.
            fragment.parentFragmentManager.findFragmentByTag(DownloadFragment.TAG_RESOLUTION_DIALOG) != null
        }
        return fragment.parentFragmentManager.findFragmentByTag(DownloadFragment.TAG_RESOLUTION_DIALOG) as ChooseResolutionDialog
    }

    /**
     * Robolectric creates no bound service: create DownloadVideoService as the host would. Android
     * does not call onServiceDisconnected on unbind, so Robolectric is told not to either.
     */
    fun hostDownloadService() {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // create runs onCreate; the binder from onBind is then given to every bindService call for
        // this component name.
        val service = Robolectric.buildService(DownloadVideoService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DownloadVideoService::class.java), service.onBind(Intent()))
    }

    /** Each test starts from an empty history: the database is a static singleton. */
    fun freshDatabase() {
        // INSTANCE is reached by reflection. The old instance is closed and the field set to null,
        // so getInstance builds a new one.
        val instance = PinDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as PinDatabase?)?.close()
        instance.set(null, null)
        // Asking for the writable database opens it now, in the test thread, rather than on the
        // app's first query.
        PinDatabase.getInstance(app)!!.openHelper.writableDatabase
    }

    /** A device's media provider gives an item without a MIME type its collection's default. */
    fun hostMediaProvider() {
        // Registers DeviceMediaProvider under MediaStore.AUTHORITY, so resolver calls on media
        // URIs reach it.
        Robolectric.setupContentProvider(DeviceMediaProvider::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Wraps FakeMediaProvider and passes every call through unchanged, except insert.
     */
    class DeviceMediaProvider : ContentProvider() {
        private val fake = FakeMediaProvider()

        override fun onCreate(): Boolean {
            // The wrapped provider is given this provider's context and the media authority, so it
            // answers to the same URIs.
            fake.attachInfo(context, ProviderInfo().apply { authority = MediaStore.AUTHORITY })
            return true
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            if (values!!.getAsString(MediaStore.MediaColumns.MIME_TYPE) == null) {
                // A given MIME type is kept. Without one, a URI with a path segment exactly
                // "video", such as external/video/media, gets video/mp4, and any other URI gets
                // image/jpeg.
                values.put(MediaStore.MediaColumns.MIME_TYPE, if (uri.pathSegments.contains("video")) "video/mp4" else "image/jpeg")
            }
            return fake.insert(uri, values)
        }

        override fun openFile(uri: Uri, mode: String) = fake.openFile(uri, mode)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = fake.query(uri, p, s, a, o)
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = fake.delete(uri, s, a)
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = fake.update(uri, v, s, a)
        override fun getType(uri: Uri) = fake.getType(uri)
    }
}
