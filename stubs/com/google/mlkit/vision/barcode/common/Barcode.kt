// Stand-in for ML Kit's Barcode, the code that the scanner read; see GmsBarcodeScanning.kt.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
