/*
 * Drives MainActivity through Robolectric as a user would: typing or scanning an order number,
 * picking gallery photos, taking camera photos and restarting the app. Each test then checks the
 * toasts, the page label, the "active_order" preference, the photo-index.json file and the listed
 * rows. Views are found by their position in the page's LinearLayout, so every helper depends on
 * the order in which MainActivity adds them. Scans take their code from the "prodoku.scan" system
 * property that GmsBarcodeScanning reads, and camera captures are played by hand between
 * MainActivity and CameraActivity.
 */
package at.aster.prodoku

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.io.ByteArrayInputStream
import java.io.File

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Holds the controller of the MainActivity started last; start() sets it as a side effect, so
     * main.recreate() acts on the current activity.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Reassigned after each recreation or restart, so the view helpers read the newest activity's
     * views.
     */
    private var activity = start()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get()

    // The page's views in the order MainActivity adds them
    private fun view(index: Int) =
        ((activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView)
            .getChildAt(0) as LinearLayout).getChildAt(index)

    private val orderInput get() = view(2) as EditText
    private val label get() = (view(5) as TextView).text.toString()
    /**
     * Holds one row per listed photo, or a single TextView when there are none.
     */
    private val rows get() = view(11) as LinearLayout
    /**
     * Each row is a LinearLayout whose second child holds text that begins "Auftrag <order>".
     */
    private fun rowText(index: Int) = ((rows.getChildAt(index) as LinearLayout).getChildAt(1) as TextView).text.toString()
    private val prefs get() = activity.getSharedPreferences("prodoku", Context.MODE_PRIVATE)
    /**
     * Reads photo-index.json from disk again on every access.
     */
    private val index get() = JSONArray(File(activity.filesDir, "photo-index.json").readText())

    private fun activate(order: String) {
        orderInput.setText(order)
        view(3).performClick()
    }

    /**
     * With null the property stays unset and the scan task fails; idling the main looper lets the
     * task's listeners run before the asserts.
     */
    private fun scan(value: String?) {
        if (value != null) System.setProperty("prodoku.scan", value)
        view(4).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Clears the property so one test's scanned code can't reach the next test.
     */
    @After
    fun clearScan() {
        System.clearProperty("prodoku.scan")
    }

    @Test
    fun typedOrderIsActivatedOnlyWithSixToEightDigits() {
        // Five digits are one too few and are refused; the seven digits of "1234567" below are
        // accepted.
        activate("12345")
        assertEquals("Bitte eine Auftragsnummer mit 6 bis 8 Ziffern eingeben.", ShadowToast.getTextOfLatestToast())
        assertEquals("Kein aktiver Auftrag", label)
        assertFalse(view(7).isEnabled || view(8).isEnabled)

        activate("1234567")
        assertTrue(label.contains("1234567"))
        assertTrue(view(7).isEnabled && view(8).isEnabled)
        assertEquals("1234567", prefs.getString("active_order", null))
    }

    @Test
    fun scannedOrderFillsTheFieldAndIsActivated() {
        scan("87654321")
        assertEquals("87654321", orderInput.text.toString())
        assertEquals("87654321", prefs.getString("active_order", null))
    }

    @Test
    fun scannedCodeThatIsNoOrderActivatesNothing() {
        // The code holds letters and only five digits, so it isn't a six- to eight-digit order
        // number.
        scan("AB12345")
        assertEquals("Der Barcode enthält keine gültige 6- bis 8-stellige Auftragsnummer.", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("active_order", null))
    }

    @Test
    fun failedScanIsReported() {
        scan(null)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Der Scanner ist nicht bereit."))
        assertNull(prefs.getString("active_order", null))
    }

    @Test
    fun pickedPhotosAreCopiedIndexedAndListed() {
        activate("123456")
        // The first byte of each stream is the URI's position, 0 or 1, so the loop below can tell
        // the two copies apart.
        val good = listOf(Uri.parse("content://pics/1"), Uri.parse("content://pics/2"))
        good.forEachIndexed { i, uri ->
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(i.toByte(), 7)))
        }
        val picked = ClipData.newRawUri(null, good[0]).apply {
            // No stream is registered for this URI, so reading it fails; that gives the one
            // failure toast while the other two photos are still copied.
            addItem(ClipData.Item(Uri.parse("content://pics/unreadable")))
            addItem(ClipData.Item(good[1]))
        }
        view(8).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The picked photos come back as the result intent's ClipData.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })

        assertTrue(ShadowToast.showedToast("Ein ausgewähltes Foto konnte nicht übernommen werden."))
        assertEquals("2 Foto(s) lokal Auftrag 123456 zugeordnet.", ShadowToast.getTextOfLatestToast())
        assertEquals(2, index.length())
        for (i in 0 until 2) {
            val path = index.getJSONObject(i).getString("path")
            assertTrue(path.startsWith("photos/123456/"))
            assertEquals(i.toByte(), File(activity.filesDir, path).readBytes()[0])
        }
        assertEquals(2, rows.childCount)
    }

    // The camera app, played here, writes a JPEG behind the URI that it was given and answers resultCode.
    private fun takePhoto(resultCode: Int): File {
        view(7).performClick()
        val launch = shadowOf(activity).nextStartedActivityForResult
        // Built with the intent MainActivity launched, CameraActivity reads "output_path" from it
        // and starts the capture.
        val controller = Robolectric.buildActivity(CameraActivity::class.java, launch.intent).setup()
        val capture = shadowOf(controller.get()).nextStartedActivityForResult
        // Recreated while the camera app is in front, it waits for that capture's answer
        val camera = controller.recreate().get()
        // After recreation onCreate returns early, so no second capture is launched.
        assertNull(shadowOf(camera).nextStartedActivityForResult)
        // MainActivity is recreated behind it too, and the new one gets the answer
        activity = main.recreate().get()
        // This is the FileProvider content URI that CameraActivity passed on, and writing through
        // it fills the requested file.
        val uri = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(uri)!!.use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(camera).receiveResult(capture.intent, resultCode, null)
        assertTrue(camera.isFinishing)
        // Forwards CameraActivity's result to the recreated MainActivity under the original
        // request code.
        shadowOf(activity).callOnActivityResult(launch.requestCode, shadowOf(camera).resultCode, null)
        return File(launch.intent.getStringExtra("output_path")!!)
    }

    // One test for both answers: FileProvider keeps its roots across tests, and each test has its own filesDir.
    @Test
    fun cameraPhotoIsKeptOnlyWhenSaved() {
        activate("123456")
        // On a cancelled capture the file must not remain and the list still shows its empty-state
        // text.
        val cancelled = takePhoto(Activity.RESULT_CANCELED)
        assertFalse(cancelled.exists())
        assertEquals("Noch keine Fotos gespeichert.", (rows.getChildAt(0) as TextView).text)

        val saved = takePhoto(Activity.RESULT_OK)
        assertTrue(saved.length() > 0)
        assertEquals("Foto lokal Auftrag 123456 zugeordnet.", ShadowToast.getTextOfLatestToast())
        // The index stores the path relative to filesDir.
        assertEquals(saved.relativeTo(activity.filesDir).path, index.getJSONObject(0).getString("path"))
        assertTrue(rowText(0).startsWith("Auftrag 123456"))
    }

    @Test
    fun restartRestoresOrderAndListsNewestFirst() {
        activate("123456")
        val dir = File(activity.filesDir, "photos").apply { mkdirs() }
        File(dir, "old.jpg").writeText("x")
        File(dir, "new.jpg").writeText("x")
        // gone.jpg has no file behind it, so only two of the three entries should be listed.
        File(activity.filesDir, "photo-index.json").writeText("""[
            {"order":"111111","path":"photos/old.jpg","createdAt":1000},
            {"order":"222222","path":"photos/new.jpg","createdAt":2000},
            {"order":"333333","path":"photos/gone.jpg","createdAt":3000}]""")

        // A new activity with the same filesDir and preferences acts as a restart of the app.
        activity = start()
        assertTrue(label.contains("123456"))
        assertEquals(2, rows.childCount)
        // Rows are sorted by createdAt, newest first, so 2000 comes before 1000.
        assertTrue(rowText(0).startsWith("Auftrag 222222"))
        assertTrue(rowText(1).startsWith("Auftrag 111111"))
    }
}
