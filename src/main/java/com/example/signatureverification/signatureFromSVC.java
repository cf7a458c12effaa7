package com.example.signatureverification;

import android.content.Context;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Reads the signing certificate from the APK file itself, not through the PackageManager, which a
 * hook can fake.
 */
public class signatureFromSVC {

    private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
    private static final byte[] APK_SIG_BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
    private static final int APK_SIGNATURE_SCHEME_V2_ID = 0x7109871a;

    /**
     * SHA-1 of the first certificate of the first v2 signer, or null when the APK has no v2 block.
     * Every number is little-endian and every part is length-prefixed.
     */
    public static String SVC(Context context) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(context.getPackageResourcePath(), "r")) {
            ByteBuffer apk = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length())
                    .order(ByteOrder.LITTLE_ENDIAN);

            int eocd = apk.limit() - 22;
            while (apk.getInt(eocd) != END_OF_CENTRAL_DIRECTORY) {
                eocd--;
            }
            int centralDirectory = apk.getInt(eocd + 16);

            // The signing block ends just before the central directory with its size and magic.
            byte[] magic = new byte[APK_SIG_BLOCK_MAGIC.length];
            apk.position(centralDirectory - magic.length);
            apk.get(magic);
            if (!Arrays.equals(magic, APK_SIG_BLOCK_MAGIC)) {
                return null;
            }
            long blockSize = apk.getLong(centralDirectory - 24);
            apk.position((int) (centralDirectory - blockSize));

            // ID-value pairs, each prefixed by its 8-byte length.
            while (apk.position() < centralDirectory - 24) {
                long pairLength = apk.getLong();
                int next = (int) (apk.position() + pairLength);
                if (apk.getInt() == APK_SIGNATURE_SCHEME_V2_ID) {
                    apk.getInt(); // signers
                    apk.getInt(); // first signer
                    apk.getInt(); // signed data
                    int digests = apk.getInt();
                    apk.position(apk.position() + digests);
                    apk.getInt(); // certificates
                    byte[] certificate = new byte[apk.getInt()];
                    apk.get(certificate);
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                    return SignatureverificationPlugin.bytesToHex(messageDigest.digest(certificate));
                }
                apk.position(next);
            }
        }
        return null;
    }
}
