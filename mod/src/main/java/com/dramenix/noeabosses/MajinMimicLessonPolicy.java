/*
 * Maps a fighter id and entity path to the lesson they would teach (NONE, SUPER_SAIYAN or
 * SUPER_SAIYAN_3) using prefix and substring checks on normalized text.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

final class MajinMimicLessonPolicy {
    enum Lesson {
        NONE,
        SUPER_SAIYAN,
        SUPER_SAIYAN_3
    }

    private MajinMimicLessonPolicy() {
    }

    static Lesson classify(String fighterId, String entityPath) {
        String fighter = normalize(fighterId);
        if (!isSaiyanTeacher(fighter)) return Lesson.NONE;

        // normalize removes underscores, so the only underscore is this separator and _rose means
        // the path starts with rose; ssj3 is tested first because it also contains ssj. E.g. goku
        // and ssj_3 give goku_ssj3, SUPER_SAIYAN_3.
        String form = fighter + "_" + normalize(entityPath);
        if (form.contains("ssj3") || form.contains("supersaiyan3")) return Lesson.SUPER_SAIYAN_3;
        if (form.contains("ssj")
                || form.contains("supersaiyan")
                || form.contains("_rose")
                || form.endsWith("rose")) {
            return Lesson.SUPER_SAIYAN;
        }
        return Lesson.NONE;
    }

    private static boolean isSaiyanTeacher(String fighterId) {
        return fighterId.startsWith("goku")
                || fighterId.startsWith("vegeta")
                || fighterId.startsWith("gohan")
                || fighterId.startsWith("trunks")
                || fighterId.startsWith("broly")
                || fighterId.startsWith("vegito");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("-", "")
                .replace("_", "");
    }
}
