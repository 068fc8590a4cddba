/*
 * Supplies the expansion-file downloader service with its licensing public key, its salt and the
 * alarm receiver class the library schedules. Each value is built once in a static initializer and
 * then returned unchanged on every call.
 */
package com.lanlevik.android.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class WHSDownloaderService extends DownloaderService {

    public static final String BASE64_PUBLIC_KEY = buildPublicKey();
    private static final byte[] SALT = buildSalt();

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The library uses this class name to aim its alarm broadcasts at WHSAlarmReceiver.
        return WHSAlarmReceiver.class.getName();
    }
    
    private static String buildPublicKey() {
       String p1 = "YOUR_BASE64_PUBLIC_KEY_PART_1";
       String p2 = "YOUR_BASE64_PUBLIC_KEY_PART_2";
    
       return p1+p2;
    }
    
    /**
     * Joins the two arrays in order: the second copy starts at offset SALT.length, 13 here, so the
     * result holds 13 + 7 = 20 bytes.
     */
    private static byte[] buildSalt() {
		final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7,
				8, 9, 10, 11, 12, 13 };

		final byte[] SALT2 = new byte[] { 14, 15, 16, 17, 18, 19, 20 };
		byte[] result = new byte[SALT.length + SALT2.length];
		System.arraycopy(SALT, 0, result, 0, SALT.length);
		System.arraycopy(SALT2, 0, result, SALT.length, SALT2.length);
		return result;

	}
}
