package at.aster.prodoku

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider

import java.io.File

/**
 * Has one photo taken by the device's camera app and written to the path in the extra
 * "output_path". The result is RESULT_OK only when the camera app saved the picture.
 */
class CameraActivity : ComponentActivity() {
    private val takePicture = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { saved ->
        setResult(if (saved) RESULT_OK else RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the capture launched before is still open, and its answer comes here.
        if (savedInstanceState != null) return

        try {
            // Current Android refuses a file:// URI for another app, so FileProvider serves the file.
            val file = File(intent.getStringExtra("output_path")!!)
            takePicture.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
        } catch (e: Exception) {
            // No camera app or no path: the capture failed, and the result stays RESULT_CANCELED.
            finish()
        }
    }
}
