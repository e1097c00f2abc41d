/*
 * Decides whether a character may toggle tail visibility. Stats and a character must both exist,
 * and the character must be a native Majin, pass both MajinAndroidEvents checks, or be a
 * bio-android in a Gamma form of the androidforms group. Every text comparison goes through
 * normalize, so case, surrounding spaces and namespace or dotted prefixes do not affect the
 * result.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import java.util.Locale;

public final class FormTailSupport {

    public static boolean canToggle(StatsData stats) {
        if (stats == null || stats.getCharacter() == null) {
            return false;
        }
        final Character character = stats.getCharacter();
        return isNativeMajin(character) || isMajinAndroid(character)
                || isGammaBioAndroid(character);
    }

    public static boolean isNativeMajin(Character character) {
        return race(character).contains("majin");
    }

    public static boolean isMajinAndroid(Character character) {
        return MajinAndroidEvents.isActive(character)
                && MajinAndroidEvents.eligibleRace(character);
    }

    public static boolean isGammaBioAndroid(Character character) {
        if (character == null || !race(character).contains("bioandroid")) {
            return false;
        }
        final String group = normalize(character.getActiveFormGroup());
        final String form = normalize(character.getActiveForm());
        return "androidforms".equals(group)
                && ("gamma".equals(form) || "gamma120".equals(form)
                        || "gamma150".equals(form));
    }

    private static boolean active(
            Character character,
            String group,
            String form) {
        return character != null && character.hasActiveForm()
                && group.equals(normalize(character.getActiveFormGroup()))
                && form.equals(normalize(character.getActiveForm()));
    }

    /**
     * Joins the normalized race name and race with a space so one substring test covers both. For
     * example, a race name of "Majin" matches even when the race value differs.
     */
    private static String race(Character character) {
        if (character == null) {
            return "";
        }
        return normalize(character.getRaceName()) + ' '
                + normalize(character.getRace());
    }

    /**
     * Trims, lowercases with Locale.ROOT, and keeps only the text after the last ':' or '.'. For
     * example, " DMZ:forms.Gamma120" becomes "gamma120", and null gives an empty string.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        final String normalized = value.trim().toLowerCase(Locale.ROOT);
        final int separator = Math.max(normalized.lastIndexOf(':'),
                normalized.lastIndexOf('.'));
        return separator >= 0 ? normalized.substring(separator + 1) : normalized;
    }

    private FormTailSupport() {}
}
