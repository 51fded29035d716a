/*
 * Renders text as a QR code: makeQr encodes it into a black-and-white bitmap, and QrTile shows
 * that bitmap in a rounded white tile with an optional yellow square centred over it.
 */
package com.midalio.iptv.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.midalio.iptv.ui.theme.FazaYellow
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

// QR generowany on-device przez ZXing core.
fun makeQr(text: String, sizePx: Int = 320): Bitmap? = try {
  // Level H tolerates the largest share of obscured modules, which leaves room for QrTile's
  // centred square; margin 1 keeps a one-module quiet zone.
  val matrix = QRCodeWriter().encode(
    text, BarcodeFormat.QR_CODE, sizePx, sizePx,
    mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H, EncodeHintType.MARGIN to 1)
  )
  // ZXing can return a matrix larger than sizePx when the code needs more modules, so the bitmap
  // follows the matrix size.
  val w = matrix.width; val h = matrix.height
  val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
  for (x in 0 until w) for (y in 0 until h)
    // Set modules become opaque black and clear ones opaque white.
    bmp.setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
  bmp
} catch (_: Exception) { null }

@Composable
fun QrTile(text: String, size: Dp, modifier: Modifier = Modifier, withDot: Boolean = true) {
  // Keyed on text, so the bitmap is rebuilt only when the text changes, not on each recomposition.
  val bmp = remember(text) { makeQr(text) }
  Box(
    modifier = modifier.size(size).clip(RoundedCornerShape(6.dp)).background(Color.White).padding(3.dp),
    contentAlignment = Alignment.Center,
  ) {
    // A null bitmap leaves just the white tile; the image is 6 dp smaller to fit the 3 dp padding
    // on each side.
    bmp?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(size - 6.dp)) }
    if (withDot) {
      // A white backing at 22% clears a border around the 16% yellow square; a 100 dp tile gives
      // 22 dp and 16 dp.
      Box(
        modifier = Modifier.size(size * 0.22f).clip(RoundedCornerShape(3.dp)).background(Color.White),
        contentAlignment = Alignment.Center,
      ) {
        Box(
          modifier = Modifier.size(size * 0.16f).clip(RoundedCornerShape(2.dp)).background(FazaYellow)
        )
      }
    }
  }
}
