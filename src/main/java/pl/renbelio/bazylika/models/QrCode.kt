/*
 * Pairs a QR code string with an integer used value.
 */
package pl.renbelio.bazylika.models

class QrCode (
        val qrcode: String = "",
        val used: Int = 0
)
