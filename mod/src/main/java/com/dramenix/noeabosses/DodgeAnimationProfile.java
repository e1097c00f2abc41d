/*
 * Holds dodge animation tuning for each race and gender: sideways distance, lean in degrees and
 * length in ticks. resolve maps free-form race and gender text to a constant. fromNetwork turns an
 * ordinal index back into a constant. Because of that index, inserting or reordering constants
 * changes which profile each number decodes to.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

public enum DodgeAnimationProfile {
    SAIYAN_MALE(0.62D, 15.0F, 10),
    SAIYAN_FEMALE(0.68D, 17.0F, 10),
    HUMAN_MALE(0.55D, 12.0F, 9),
    HUMAN_FEMALE(0.62D, 14.0F, 9),
    NAMEKIAN(0.48D, 10.0F, 11),
    FROST_MALE(0.72D, 18.0F, 10),
    FROST_FEMALE(0.76D, 19.0F, 10),
    MAJIN_MALE(0.59D, 13.0F, 11),
    MAJIN_FEMALE(0.65D, 15.0F, 11),
    BIO_ANDROID_MALE(0.57D, 12.0F, 10),
    BIO_ANDROID_FEMALE(0.63D, 14.0F, 10),
    DEMON_GLIND_MALE(0.66D, 16.0F, 10),
    DEMON_GLIND_FEMALE(0.71D, 18.0F, 10),
    GENERIC(0.56D, 12.0F, 10);

    private final double lateralDistance;
    private final float leanDegrees;
    private final int durationTicks;

    DodgeAnimationProfile(double lateralDistance, float leanDegrees, int durationTicks) {
        this.lateralDistance = lateralDistance;
        this.leanDegrees = leanDegrees;
        this.durationTicks = durationTicks;
    }

    public double lateralDistance() {
        return lateralDistance;
    }

    public float leanDegrees() {
        return leanDegrees;
    }

    public int durationTicks() {
        return durationTicks;
    }

    public static DodgeAnimationProfile fromNetwork(int ordinal) {
        DodgeAnimationProfile[] values = values();
        // An out-of-range index returns null instead of throwing. With 14 constants, both -1 and
        // 14 give null.
        return ordinal < 0 || ordinal >= values.length ? null : values[ordinal];
    }

    public static DodgeAnimationProfile resolve(String race, String gender) {
        String id = normalize(race);
        // Only the exact normalized text "female" selects a female variant. A null, blank or other
        // gender falls to the male one.
        boolean female = "female".equals(normalize(gender));
        // Branches use substring matching and run in order, so the first match wins. "Frieza_Race"
        // becomes "frieza race" and reaches the frost branch.
        if (id.contains("saiyan")) {
            return female ? SAIYAN_FEMALE : SAIYAN_MALE;
        }
        if (id.contains("human")) {
            return female ? HUMAN_FEMALE : HUMAN_MALE;
        }
        if (id.contains("namek")) {
            // Namekian has no gendered variant, so gender is ignored here.
            return NAMEKIAN;
        }
        if (id.contains("frost") || id.contains("frieza")) {
            return female ? FROST_FEMALE : FROST_MALE;
        }
        if (id.contains("majin")) {
            return female ? MAJIN_FEMALE : MAJIN_MALE;
        }
        // Normalizing turns "bio-android" and "bio_android" into "bio android". "bioandroid"
        // covers the unspaced spelling.
        if (id.contains("bioandroid") || id.contains("bio android")) {
            return female ? BIO_ANDROID_FEMALE : BIO_ANDROID_MALE;
        }
        if (id.contains("demon") || id.contains("glind") || id.contains("kai")) {
            return female ? DEMON_GLIND_FEMALE : DEMON_GLIND_MALE;
        }
        return GENERIC;
    }

    private static String normalize(String value) {
        // A null value becomes empty text, which matches no branch and ends at GENERIC.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
    }
}
