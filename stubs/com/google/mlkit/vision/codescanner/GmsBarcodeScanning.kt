// Stand-in for Google Play services' code scanner (GmsBarcodeScanning, GmsBarcodeScanner), which
// reads a barcode with the device's camera. Its package can't be had here, and Play services and
// the camera don't run here. The code that the camera would read comes from the system property
// "prodoku.scan"; without it the scan fails, as the real scanner does when it is not ready.
package com.google.mlkit.vision.codescanner

import android.content.Context

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

interface GmsBarcodeScanner {
    fun startScan(): Task<Barcode>
}

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(context: Context): GmsBarcodeScanner = object : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> {
            val value = System.getProperty("prodoku.scan")
                ?: return Tasks.forException(IllegalStateException("Kein Scanner verfügbar"))
            return Tasks.forResult(Barcode(value))
        }
    }
}
