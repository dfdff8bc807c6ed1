/*
 * encode writes one element. encodeVector concatenates elements already encoded and wraps them as
 * the value of one outer element, which is how nested structures are built.
 */
package uz.yt.eimzo.kernel.utils.tlv;

import java.io.ByteArrayOutputStream;

/**
 * Тег, длина, значение. Длина в форме BER: до 127 - один байт, иначе 0x80 + число байт длины и сама длина.
 */
public class TagLengthValue {

    public static byte[] encode(byte tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = value.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int n = 1;
            // Counts the length bytes, at most 4: length 300 (0x012C) gives n = 2 and header 0x82
            // 0x01 0x2C.
            while (n < 4 && (length >>> (8 * n)) != 0) {
                n++;
            }
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                // write(int) keeps only the low 8 bits of each shift.
                out.write(length >>> (8 * i));
            }
        }
        out.write(value, 0, length);
        return out.toByteArray();
    }

    public static byte[] encodeVector(byte tag, byte[]... encodedItems) {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        for (byte[] item : encodedItems) {
            items.write(item, 0, item.length);
        }
        return encode(tag, items.toByteArray());
    }
}
