package qrcode;

import android.graphics.Bitmap;

import com.google.zxing.QRCodeEncoder;

public class QrCodeUtil {
    /** A square QR code of the given width, colour and centre logo. */
    public static Bitmap createQrCode(String content, int width, int color, Bitmap logo) {
        return QRCodeEncoder.syncEncodeQRCode(content, width, color, logo);
    }
}
