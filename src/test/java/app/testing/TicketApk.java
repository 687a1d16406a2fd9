/*
 * Writes a test file whose bytes follow the APK layout far enough to hold a signing block. First
 * come 128 zero bytes where entries would be. Then the block with its two id-value pairs, sizes
 * and magic. Last, an end of central directory record whose offset points just past the block.
 */
package app.testing;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes a file laid out as an APK: entries, an APK Signing Block, the central directory, EOCD. */
public final class TicketApk {
    private TicketApk() {
    }

    /** The block holds a signature-like pair, then the ticket pair (id 0x56494143) with value. */
    public static File write(File file, String value) throws IOException {
        byte[] signature = new byte[40];
        // Characters outside ASCII are replaced by '?'.
        byte[] ticket = value.getBytes(StandardCharsets.US_ASCII);
        // Each pair is an 8-byte length, a 4-byte id and the value; for value "abc" this is 52 +
        // 15 = 67.
        int pairs = (8 + 4 + signature.length) + (8 + 4 + ticket.length);
        // The size counts the pairs, the trailing size copy and the 16-byte magic, but not the
        // leading size field: 67 + 24 = 91.
        long blockSize = pairs + 24;
        // For "abc" the buffer is 128 + 8 + 67 + 24 + 22 = 249 bytes, all zero until written.
        ByteBuffer out = ByteBuffer.allocate(128 + 8 + pairs + 24 + 22).order(ByteOrder.LITTLE_ENDIAN);
        out.position(128);
        out.putLong(blockSize);
        // Each pair's length counts its id and value, not the length field itself.
        out.putLong(4 + signature.length).putInt(0x7109871a).put(signature);
        out.putLong(4 + ticket.length).putInt(0x56494143).put(ticket);
        out.putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The central directory is empty, so its offset is where the end record starts, right
        // after the block's magic.
        int centralDirectory = out.position();
        // The 22-byte end record holds a signature, two disk numbers, two entry counts, the
        // directory size, the offset and the comment length, all zero but the signature and
        // offset.
        out.putInt(0x06054b50).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0)
            .putInt(centralDirectory).putShort((short) 0);
        Files.write(file.toPath(), out.array());
        return file;
    }
}
