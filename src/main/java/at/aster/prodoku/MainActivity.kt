/*
 * Keeps a local list of photos tied to a numeric order. The user activates an order by typing or
 * scanning a 6- to 8-digit number, then adds photos by camera capture or gallery pick, and each
 * photo is stored in a per-order folder under filesDir. Every addition appends a PhotoRecord,
 * rewrites the JSON index through saveRecords and redraws the newest entries with refreshPhotos.
 * The active order is kept in shared preferences. The capture in progress is held in
 * pendingCameraFile and pendingCameraOrder, and these are saved in the instance state. The camera
 * and gallery buttons stay disabled until an order is active.
 */
package at.aster.prodoku

import android.content.ContentResolver
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Date
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * One stored photo; relativePath is resolved against filesDir wherever the file is read, and
     * createdAt is epoch milliseconds shown as the row's date.
     */
    private data class PhotoRecord(
        val order: String,
        val relativePath: String,
        val createdAt: Long
    )

    /**
     * Kept oldest first in insertion order; saveRecords writes the whole list and refreshPhotos
     * reads it from the end.
     */
    private val records = mutableListOf<PhotoRecord>()
    /**
     * Null means no order is active; takePhoto and the gallery callback refuse to add photos while
     * it is null.
     */
    private var activeOrder: String? = null
    /**
     * Set by takePhoto just before the camera starts and cleared first thing in the result
     * callback, so each result consumes the pair once.
     */
    private var pendingCameraFile: File? = null
    /**
     * Held apart from activeOrder so the photo goes to the order that was active when the capture
     * started.
     */
    private var pendingCameraOrder: String? = null

    /**
     * These views are assigned in buildScreen; updateOrderControls and refreshPhotos check
     * isInitialized before touching them.
     */
    private lateinit var activeOrderLabel: TextView
    private lateinit var orderInput: EditText
    private lateinit var cameraButton: Button
    private lateinit var galleryButton: Button
    private lateinit var scanButton: Button
    private lateinit var photosList: LinearLayout

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val file = pendingCameraFile
        val order = pendingCameraOrder
        pendingCameraFile = null
        pendingCameraOrder = null

        // A photo counts only on RESULT_OK with an existing, non-empty file; otherwise any partial
        // file is deleted so nothing orphaned stays in the order folder.
        if (result.resultCode == RESULT_OK && file != null && file.exists() && file.length() > 0L) {
            // order can be null here, and addPhoto then deletes the file instead of recording it.
            addPhoto(file, order)
        } else {
            file?.delete()
        }
    }

    /**
     * GetMultipleContents yields an empty list on cancel, which skips the loop but still saves and
     * redraws.
     */
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        val order = activeOrder
        if (order == null) {
            showMessage("Bitte zuerst einen Auftrag aktivieren.")
            return@registerForActivityResult
        }

        var savedCount = 0
        // Each URI is handled on its own; a failed copy shows a message for that photo and the
        // remaining ones are still added.
        uris.forEach { uri ->
            try {
                val target = newPhotoFile(order, "jpg")
                copyUriToFile(contentResolver, uri, target)
                records.add(PhotoRecord(order, target.relativeTo(filesDir).path, System.currentTimeMillis()))
                savedCount++
            } catch (e: Exception) {
                showMessage("Ein ausgewähltes Foto konnte nicht übernommen werden.")
            }
        }

        // The index is written once after the whole batch rather than once per photo.
        saveRecords()
        refreshPhotos()
        if (savedCount > 0) {
            // For example, three picks with one failure give savedCount 2.
            showMessage("$savedCount Foto(s) lokal Auftrag $order zugeordnet.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A capture still open when this screen was recreated gets its answer here
        pendingCameraFile = savedInstanceState?.getString("pending_camera_file")?.let { File(it) }
        pendingCameraOrder = savedInstanceState?.getString("pending_camera_order")
        // A missing key yields null, which leaves the photo buttons disabled.
        activeOrder = getSharedPreferences("prodoku", MODE_PRIVATE)
            .getString("active_order", null)

        // Records load before the screen is built; refreshPhotos comes after buildScreen because
        // it returns early until photosList exists.
        loadRecords()
        buildScreen()
        refreshPhotos()
    }

    /**
     * Only the in-progress capture goes into the bundle; records and the active order are
     * persisted to files and preferences.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pending_camera_file", pendingCameraFile?.absolutePath)
        outState.putString("pending_camera_order", pendingCameraOrder)
    }

    /**
     * Builds the whole view tree in code inside one ScrollView and assigns every lateinit view
     * field, then calls updateOrderControls so button states match activeOrder.
     */
    private fun buildScreen() {
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(12))
            setBackgroundColor(0xFFF6F5F1.toInt())
        }

        val scroll = ScrollView(this).also { it.addView(page) }
        setContentView(scroll)

        val header = ImageView(this).apply {
            setImageResource(R.drawable.prodoku_header)
            contentDescription = "Prodoku Aster Projektdoku"
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            setPadding(0, 0, 0, dp(12))
        }
        page.addView(header, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        page.addView(sectionTitle("1. Auftrag wählen"))
        orderInput = EditText(this).apply {
            hint = "6 bis 8 Ziffern"
            inputType = InputType.TYPE_CLASS_NUMBER
            // The filter caps input at 8 characters; the lower bound of 6 is checked only when the
            // button is pressed.
            filters = arrayOf(InputFilter.LengthFilter(8))
            isSingleLine = true
            textSize = 20f
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setBackgroundColor(0xFFFFFFFF.toInt())
        }
        page.addView(orderInput, matchWidth())

        page.addView(button("Auftrag aktivieren") {
            val order = orderInput.text.toString().trim()
            // The input is trimmed and must be 6 to 8 digits: "12345" is rejected and "1234567"
            // accepted.
            if (order.matches(Regex("^\\d{6,8}$"))) {
                activateOrder(order)
            } else {
                showMessage("Bitte eine Auftragsnummer mit 6 bis 8 Ziffern eingeben.")
            }
        }, buttonLayout())

        // The scan button is never disabled, since scanning is one way to pick an order.
        scanButton = button("Barcode scannen", primary = false) { scanBarcode() }
        page.addView(scanButton, buttonLayout())

        activeOrderLabel = TextView(this).apply {
            textSize = 18f
            setTextColor(0xFF20352C.toInt())
            setPadding(dp(12), dp(12), dp(12), dp(12))
            setBackgroundColor(0xFFE6EDE7.toInt())
        }
        page.addView(activeOrderLabel, matchWidth())

        page.addView(sectionTitle("2. Fotos hinzufügen"))
        cameraButton = button("Foto aufnehmen") { takePhoto() }
        page.addView(cameraButton, buttonLayout())
        galleryButton = button("Fotos aus Ordner auswählen", primary = false) {
            galleryLauncher.launch("image/*")
        }
        page.addView(galleryButton, buttonLayout())

        page.addView(TextView(this).apply {
            text = "Fotos bleiben vorerst nur auf diesem Gerät. Die Übertragung ins Büro kommt im nächsten Schritt."
            textSize = 13f
            setTextColor(0xFF5F675F.toInt())
            setPadding(0, dp(8), 0, dp(8))
        }, matchWidth())

        page.addView(sectionTitle("Zuletzt hinzugefügt"))
        photosList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(photosList, matchWidth())

        updateOrderControls()
    }

    /**
     * The ML Kit code scanner shows its own scanning UI. A valid raw value both fills the input
     * field and activates the order, so no extra button press is needed.
     */
    private fun scanBarcode() {
        val scanner = GmsBarcodeScanning.getClient(this)
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                val value = barcode.rawValue?.trim().orEmpty()
                if (value.matches(Regex("^\\d{6,8}$"))) {
                    orderInput.setText(value)
                    activateOrder(value)
                } else {
                    showMessage("Der Barcode enthält keine gültige 6- bis 8-stellige Auftragsnummer.")
                }
            }
            .addOnCanceledListener { }
            .addOnFailureListener {
                showMessage("Der Scanner ist nicht bereit. Bitte Auftragsnummer eingeben oder Internet beim ersten Start prüfen.")
            }
    }

    /**
     * Stored with apply, which writes in the background; the field itself is what the rest of this
     * screen reads.
     */
    private fun activateOrder(order: String) {
        activeOrder = order
        getSharedPreferences("prodoku", MODE_PRIVATE)
            .edit().putString("active_order", order).apply()
        updateOrderControls()
        showMessage("Aktiver Auftrag: $order")
    }

    private fun takePhoto() {
        val order = activeOrder
        if (order == null) {
            showMessage("Bitte zuerst einen Auftrag aktivieren.")
            return
        }

        // Only a file name is created here; CameraActivity receives its absolute path as the
        // "output_path" extra, and the result callback checks whether the file was filled.
        try {
            val target = newPhotoFile(order, "jpg")
            // The pending fields are set before launch so the callback, even after recreation, can
            // find them.
            pendingCameraFile = target
            pendingCameraOrder = order
            val intent = Intent(this, CameraActivity::class.java)
                .putExtra("output_path", target.absolutePath)
            cameraLauncher.launch(intent)
        } catch (e: Exception) {
            showMessage("Die Kamera konnte nicht geöffnet werden.")
        }
    }

    /**
     * Files go to filesDir/photos/<order>/<millis>-<uuid>.<ext>; the UUID keeps names distinct
     * when several files are created in the same millisecond, as in a gallery batch. Throws if the
     * folder can't be created, and both callers catch that.
     */
    private fun newPhotoFile(order: String, extension: String): File {
        val folder = File(filesDir, "photos/$order")
        if (!folder.exists() && !folder.mkdirs()) {
            throw IllegalStateException("Fotoordner konnte nicht angelegt werden")
        }
        return File(folder, "${System.currentTimeMillis()}-${UUID.randomUUID()}.$extension")
    }

    private fun addPhoto(file: File, order: String?) {
        // Without an order the photo can't be assigned, so the captured file is removed rather
        // than kept untracked.
        if (order == null) {
            file.delete()
            showMessage("Kein aktiver Auftrag. Bitte Auftrag erneut wählen.")
            return
        }
        records.add(PhotoRecord(order, file.relativeTo(filesDir).path, System.currentTimeMillis()))
        saveRecords()
        refreshPhotos()
        showMessage("Foto lokal Auftrag $order zugeordnet.")
    }

    private fun refreshPhotos() {
        // Returns early if buildScreen has not run yet.
        if (!::photosList.isInitialized) return
        // The list is rebuilt from scratch on every call.
        photosList.removeAllViews()
        // Newest first, at most 30 entries
        val latest = records.asReversed().take(30)

        if (latest.isEmpty()) {
            photosList.addView(TextView(this).apply {
                text = "Noch keine Fotos gespeichert."
                setTextColor(0xFF5F675F.toInt())
                setPadding(0, dp(4), 0, dp(10))
            })
        }

        latest.forEach { record ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(8), dp(8), dp(8))
                setBackgroundColor(0xFFFFFFFF.toInt())
            }
            val preview = ImageView(this).apply {
                val file = File(filesDir, record.relativePath)
                // A row whose file has disappeared keeps an empty preview instead of failing.
                if (file.exists()) setImageBitmap(loadThumbnail(file))
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            row.addView(preview, LinearLayout.LayoutParams(dp(72), dp(72)))
            row.addView(TextView(this).apply {
                // The date uses the device's default locale in short date and time form.
                text = "Auftrag ${record.order}\nLokal gespeichert · noch nicht übertragen\n" +
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(Date(record.createdAt))
                textSize = 13f
                setTextColor(0xFF29372F.toInt())
                setPadding(dp(12), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            photosList.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(8) })
        }
    }

    /**
     * Safe to call before the views exist, because each view is checked with isInitialized before
     * use.
     */
    private fun updateOrderControls() {
        val order = activeOrder
        if (::activeOrderLabel.isInitialized) {
            activeOrderLabel.text = if (order == null) {
                "Kein aktiver Auftrag"
            } else {
                "AKTIVER AUFTRAG\n$order\nAlle neuen Fotos werden diesem Auftrag zugeordnet."
            }
        }
        val enabled = order != null
        if (::cameraButton.isInitialized) cameraButton.isEnabled = enabled
        if (::galleryButton.isInitialized) galleryButton.isEnabled = enabled
    }

    /**
     * Reads the index written by saveRecords. A parse error stops reading at that entry, keeps the
     * records already added and shows one message.
     */
    private fun loadRecords() {
        try {
            val indexFile = File(filesDir, "photo-index.json")
            // On first start there is no index, so records stays empty.
            if (!indexFile.exists()) return
            val array = JSONArray(indexFile.readText())
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val record = PhotoRecord(
                    order = item.getString("order"),
                    relativePath = item.getString("path"),
                    createdAt = item.getLong("createdAt")
                )
                // Skip entries whose photo file no longer exists
                if (File(filesDir, record.relativePath).exists()) records.add(record)
            }
        } catch (e: Exception) {
            showMessage("Die lokale Fotoliste konnte nicht vollständig gelesen werden.")
        }
    }

    /**
     * The full list is serialized every time, so the file always mirrors records in memory.
     */
    private fun saveRecords() {
        try {
            val array = JSONArray()
            records.forEach { record ->
                array.put(JSONObject()
                    .put("order", record.order)
                    .put("path", record.relativePath)
                    .put("createdAt", record.createdAt))
            }
            val file = File(filesDir, "photo-index.json")
            val tmp = File(filesDir, "photo-index.json.tmp")
            // Write to a temporary file first, then replace the index
            tmp.writeText(array.toString())
            if (!tmp.renameTo(file)) throw IllegalStateException("Index konnte nicht gespeichert werden")
        } catch (e: Exception) {
            // On failure the in-memory records are kept, so the list on screen can show more than
            // the file holds.
            showMessage("Die Fotoliste konnte nicht gespeichert werden. Bitte Speicherplatz prüfen.")
        }
    }

    /**
     * The first decode reads only the dimensions. The loop then picks a power-of-two inSampleSize:
     * a 4000×3000 photo gives 2000, 1000 and 500 wide at 2, 4 and 8, then 250×187 at 16, so the
     * sample is 16.
     */
    private fun loadThumbnail(file: File) = BitmapFactory.Options().run {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, this)
        // Halve the sample size until both sides fit within 360 px
        var sample = 1
        while ((outWidth / sample) > 360 || (outHeight / sample) > 360) sample *= 2
        BitmapFactory.Options().apply { inSampleSize = sample }
            .let { BitmapFactory.decodeFile(file.absolutePath, it) }
    }

    /**
     * A null stream becomes an exception, so the gallery loop counts that photo as failed; use
     * closes both streams.
     */
    private fun copyUriToFile(resolver: ContentResolver, uri: Uri, target: File) {
        resolver.openInputStream(uri)?.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        } ?: throw IllegalStateException("Datei nicht lesbar")
    }

    private fun sectionTitle(text: String) = TextView(this).apply {
        this.text = text
        textSize = 19f
        setTextColor(0xFF20352C.toInt())
        setPadding(0, dp(22), 0, dp(8))
    }

    /**
     * A primary button is filled dark and raised; any other button is white with an outline and no
     * elevation.
     */
    private fun button(text: String, primary: Boolean = true, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        textSize = 16f
        typeface = Typeface.DEFAULT_BOLD
        isAllCaps = false
        minimumHeight = dp(54)
        setPadding(dp(18), dp(12), dp(18), dp(12))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(12).toFloat()
            if (primary) setColor(0xFF20352C.toInt()) else {
                setColor(0xFFFFFFFF.toInt())
                setStroke(dp(1), 0xFFB79A52.toInt())
            }
        }
        setTextColor(if (primary) 0xFFFFFFFF.toInt() else 0xFF20352C.toInt())
        elevation = if (primary) dp(2).toFloat() else 0f
        setOnClickListener { onClick() }
    }

    private fun buttonLayout() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = dp(8) }

    private fun matchWidth() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )

    /**
     * Converts dp to whole pixels by truncation; for example, 20 dp at density 2.625 gives 52 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Every message uses a long toast, including the error messages from the catch blocks.
     */
    private fun showMessage(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }
}
