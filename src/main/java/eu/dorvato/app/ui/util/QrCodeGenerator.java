/*
 * Renders text as a black-on-white QR code bitmap using ZXing. It returns null for null or empty
 * content, or when encoding throws.
 */
package eu.dorvato.app.ui.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QrCodeGenerator {
    public static Bitmap generateQrBitmap(String content, int width, int height) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Medium error correction, a one-module quiet zone, and UTF-8 so that non-ASCII text
            // encodes.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // ZXing scales the code to width by height, but the matrix can come back larger when
            // the requested size is below the code's minimum. The bitmap therefore uses the
            // matrix's own size.
            BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            int qrWidth = bitMatrix.getWidth();
            int qrHeight = bitMatrix.getHeight();
            // One color per pixel in row-major order: pixel (x, y) sits at index y * qrWidth + x.
            int[] pixels = new int[qrWidth * qrHeight];

            for (int y = 0; y < qrHeight; y++) {
                int offset = y * qrWidth;
                for (int x = 0; x < qrWidth; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            // RGB_565 has no alpha and uses half the memory of ARGB_8888; two opaque colors need
            // nothing more.
            Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);
            return bitmap;
        } catch (Exception e) {
            Log.e("QrCodeGenerator", "Error generating QR code", e);
            return null;
        }
    }
}
