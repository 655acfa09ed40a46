/*
 * Hides text in a bitmap by writing each byte into the low bits of one pixel: two bits go into
 * red, three into green and three into blue. hideText copies the picture, checks its capacity and
 * looks for an existing marker with hasEncodedText. It then writes a '/' marker at pixel (0,0),
 * stores the length digits in column 0 through encodeLength, and writes the text bytes from column
 * 4 on. byteToBits and bitsToByte convert between a byte and its eight bits, least significant bit
 * first.
 */
package app.styleable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public abstract class BitmapEncoder {

    // Hides the text in the low bits of the picture's pixels and returns the changed copy
    public static Bitmap hideText(Bitmap bmp, String text, Context context) {
        // Work on an ARGB_8888 copy of the picture
        Bitmap tempBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the source onto a new ARGB_8888 bitmap gives a mutable copy, so setPixel works
        // even when bmp itself is immutable.
        Canvas canvas = new Canvas(tempBmp);
        canvas.drawBitmap(bmp, 0, 0, new Paint());
        // One byte fits per pixel from column 4 on. For example, a 10×10 picture takes at most 60
        // characters.
        if (text.length() > (bmp.getWidth() - 4) * bmp.getHeight()) {
            // On either failure the error is logged and the unchanged copy is returned, so the
            // caller still gets a bitmap.
            com.LANDERA.vipnotes.AppCore.appState.logError("This picture is very small!");
            return tempBmp;
        }
        // The check reads bmp, so a picture already marked by an earlier call is refused.
        if (hasEncodedText(bmp)) {
            com.LANDERA.vipnotes.AppCore.appState.logError("This picture already contains encoded text!");
            return tempBmp;
        }
        // Mark pixel (0,0) with the bits of the slash symbol '/'
        int pixelXY;
        byte a;
        byte[] bites = "/".getBytes();
        // Byte bits 0-1 replace red bits 0-1, bits 2-4 replace green bits 0-2 and bits 5-7 replace
        // blue bits 0-2, while the higher channel bits stay as they were. For example 'A' (65, low
        // bits first 1,0,0,0,0,0,1,0) sets the red low bits to 1,0, the green low bits to 0,0,0
        // and the blue low bits to 0,1,0.
        pixelXY = bmp.getPixel(0, 0);
        boolean[] rc = byteToBits((byte) Color.red(pixelXY));
        boolean[] rs = byteToBits(bites[0]);
        rc[0] = rs[0];
        rc[1] = rs[1];
        a = bitsToByte(rc);
        rc = byteToBits((byte) Color.green(pixelXY));
        rc[0] = rs[2];
        rc[1] = rs[3];
        rc[2] = rs[4];
        byte p = bitsToByte(rc);
        rc = byteToBits((byte) Color.blue(pixelXY));
        rc[0] = rs[5];
        rc[1] = rs[6];
        rc[2] = rs[7];
        byte s = bitsToByte(rc);
        // The & 0xFF turns each signed byte back into 0-255 (byte -128 becomes 128). Color.rgb
        // also makes the pixel fully opaque whatever its alpha was.
        tempBmp.setPixel(0, 0, Color.rgb(a & 0xFF, p & 0xFF, s & 0xFF));
        // Store the text length
        tempBmp = encodeLength(text.length(), tempBmp);
        // Store the text from column 4 on
        int y;
        boolean flag = false;
        int count = 0;
        // Pixels are filled column by column, with x starting at 4 and y running down each column.
        // With height 10, characters 0-9 land in column 4 and 10-19 in column 5. The count check
        // comes before the write, so the loop stops right after the last character, and flag
        // carries that stop out of the outer loop.
        for (int x = 4; x < bmp.getWidth(); x++) {
            for (y = 0; y < bmp.getHeight(); y++) {
                pixelXY = bmp.getPixel(x, y);
                if (count == text.length()) {
                    flag = true;
                    break;
                }
                rc = byteToBits((byte) Color.red(pixelXY));
                // Each character is encoded as CP1251 and only its first byte is stored, one byte
                // per pixel.
                rs = byteToBits(text.substring(count, count + 1).getBytes(Charset.forName("CP1251"))[0]);
                rc[0] = rs[0];
                rc[1] = rs[1];
                a = bitsToByte(rc);
                rc = byteToBits((byte) Color.green(pixelXY));
                rc[0] = rs[2];
                rc[1] = rs[3];
                rc[2] = rs[4];
                p = bitsToByte(rc);
                rc = byteToBits((byte) Color.blue(pixelXY));
                rc[0] = rs[5];
                rc[1] = rs[6];
                rc[2] = rs[7];
                s = bitsToByte(rc);
                tempBmp.setPixel(x, y, Color.rgb(a & 0xFF, p & 0xFF, s & 0xFF));
                count++;
            }
            if (flag) break;
        }
        return tempBmp;
    }

    // Utility method - to convert array of bits to a byte
    private static byte bitsToByte(boolean[] Input) {
        byte output = 0;
        for (int i = 0; i < Input.length; i++) {
            if (Input[i]) {
                output += (byte) Math.pow(2.0, i);
            }
        }
        return output;
    }

    // Utility method - to read byte and convert it to array of bits
    private static boolean[] byteToBits(byte input) {
        boolean[] output = new boolean[8];
        for (int i = 0; i < 8; i++) {
            output[i] = ((input >> i) & 0x01) == 1;
        }
        return output;
    }

    // Encodes the decimal digits of the length into column 0, starting at row 1
    private static Bitmap encodeLength(int strLength, Bitmap bmp) {
        int pixelXY;
        int tempBmpPix;
        byte a;
        byte p;
        byte s;
        Bitmap tempBmp;
        tempBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBmp);
        canvas.drawBitmap(bmp, 0, 0, new Paint());
        byte[] arr = null;
        String s_len = String.valueOf(strLength);
        try {
            arr = s_len.getBytes("CP1251");
        } catch (UnsupportedEncodingException e) {
        }
        boolean[] rc;
        for (int i = 0; i < arr.length; i++) {
            rc = byteToBits(arr[i]);
            pixelXY = bmp.getPixel(0, i + 1);
            boolean[] rs = byteToBits((byte) Color.red(pixelXY));
            rs[0] = rc[0];
            rs[1] = rc[1];
            a = bitsToByte(rs);
            rs = byteToBits((byte) Color.green(pixelXY));
            rs[0] = rc[2];
            rs[1] = rc[3];
            rs[2] = rc[4];
            p = bitsToByte(rs);
            rs = byteToBits((byte) Color.blue(pixelXY));
            rs[0] = rc[5];
            rs[1] = rc[6];
            rs[2] = rc[7];
            s = bitsToByte(rs);
            tempBmpPix = Color.rgb(a & 0xFF, p & 0xFF, s & 0xFF);
            if (tempBmp.isMutable()) {
                tempBmp.setPixel(0, i + 1, tempBmpPix);
            }
        }
        return tempBmp;
    }

    // Checks whether pixel (0,0) carries the slash symbol '/' marker
    private static boolean hasEncodedText(Bitmap bmp) {
        byte[] b = new byte[1];
        int pixelXY = bmp.getPixel(0, 0);
        boolean[] rc = byteToBits((byte) Color.red(pixelXY));
        // rs starts as the red bits, but its bits 2-7 are overwritten below, so only red bits 0-1
        // survive.
        boolean[] rs = byteToBits((byte) Color.red(pixelXY));
        rs[0] = rc[0];
        rs[1] = rc[1];
        rc = byteToBits((byte) Color.green(pixelXY));
        rs[2] = rc[0];
        rs[3] = rc[1];
        rs[4] = rc[2];
        rc = byteToBits((byte) Color.blue(pixelXY));
        rs[5] = rc[0];
        rs[6] = rc[1];
        rs[7] = rc[2];
        b[0] = bitsToByte(rs);
        byte[] arr = new byte[1];
        try {
            arr = "/".getBytes("CP1251");
        } catch (UnsupportedEncodingException e) {
        }
        // check if it contains "/" symbol (actually its first byte)
        return b[0] == arr[0];
    }

}
