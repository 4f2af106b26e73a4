package com.ellerel.uid;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes DICOM UIDs under the product root: root.product.version.level.time.random.index, where
 * time is the millisecond clock followed by a three-digit counter, so that every call gives a
 * new UID. Each component is a number without leading zeros, and the whole stays within the 64
 * characters of the UI value representation.
 */
public final class UIDGeneratorUtil {

    public static final String ROOT = "1.3.6.1.4.1.44316";
    private static final int MAX_LENGTH = 64;
    /**
     * Shared by all threads. Its value modulo 1000 gives the three digits that follow the clock.
     */
    private static final AtomicLong COUNTER = new AtomicLong();
    private static final SecureRandom RANDOM = new SecureRandom();

    private UIDGeneratorUtil() {
    }

    public static String generateStudyUID(Product product, String version) {
        return generateUID(product, version, UIDLevel.STUDY, 0);
    }

    public static String generateUID(Product product, String version, UIDLevel level, int index) {
        // With "281", IMAGE and index 12, the UID reads ROOT.7.281.3., then 13 clock digits plus 3
        // counter digits, then a random number from 1 to 999999, then .12. The random part is
        // never 0, so it has no leading zero. Widening the index to long before Math.abs keeps a
        // negative index from overflowing.
        String uid = ROOT + "." + product.id + "." + number(version) + "." + level.id + "."
                + System.currentTimeMillis() + String.format("%03d", COUNTER.getAndIncrement() % 1000)
                + "." + (1 + RANDOM.nextInt(999_999)) + "." + Math.abs((long) index);
        // When the UID is over 64 characters, the last component, the index, is cut off.
        return uid.length() <= MAX_LENGTH ? uid : uid.substring(0, uid.lastIndexOf('.'));
    }

    private static String number(String version) {
        // Keeps the digits and drops leading zeros, so "02.8.1" gives 281. No digits at all gives
        // 0.
        String digits = version == null ? "" : version.replaceAll("\\D", "").replaceFirst("^0+", "");
        return digits.isEmpty() ? "0" : digits;
    }
}
