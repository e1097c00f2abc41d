/*
 * Derives story facts from two sets of quest keys written as "saga:number" and applies small
 * clamping rules. Progress answers four questions: whether a key is done, how far into a saga a
 * player has got, which of four major arcs is finished, and whether a key is known yet. heroDead
 * combines those answers into per-character death windows. safeDamage and evilAfter are plain
 * numeric clamps that do not use progress.
 */
package com.dramenix.noeabosses;

import java.util.List;
import java.util.Set;

public final class StoryRoamingPolicy {
    public enum Realm { EARTH, NAMEK, HELL, OTHERWORLD, PLANET, MOON, NONE }

    /**
     * Immutable view of a player's completed and accepted keys; the order of steps inside a saga
     * comes from NativeStoryOrder.
     */
    public record Progress(Set<String> completed, Set<String> accepted) {
        /**
         * An empty key is never done, whatever the set holds.
         */
        public boolean done(String key) { return !key.isEmpty() && completed.contains(key); }
        /**
         * Returns position + 2 for the furthest completed key and position + 1 for the furthest
         * accepted key, whichever is larger, or 0 if none match; completed at 3 gives 5, and so
         * does accepted at 4. The "saga:" prefix keeps sagas sharing a name prefix apart.
         */
        public int chapter(String saga) {
            int value = 0;
            for (String key : completed) if (key.startsWith(saga + ":")) value = Math.max(value, NativeStoryOrder.position(key) + 2);
            for (String key : accepted) if (key.startsWith(saga + ":")) value = Math.max(value, NativeStoryOrder.position(key) + 1);
            return value;
        }
        /**
         * Checked from the latest milestone down, so a finished later arc wins even if earlier
         * milestones are missing.
         */
        public int arc() {
            return done("buu_saga:35") ? 4 : done("android_saga:15") ? 3
                    : done("frieza_saga:16") ? 2 : done("saiyan_saga:16") ? 1 : 0;
        }
        public boolean all() { return arc() == 4 && done("future_saga:7") && done("movies_saga:40"); }
        public boolean knows(String key) {
            // Arc index of the four main sagas; -1 marks a saga that is not gated by arc.
            int arc = switch (key.substring(0, key.indexOf(':'))) {
                case "saiyan_saga" -> 0; case "frieza_saga" -> 1; case "android_saga" -> 2; case "buu_saga" -> 3; default -> -1;
            };
            String saga = key.substring(0, key.indexOf(':'));
            List<Integer> order = NativeStoryOrder.forSaga(saga);
            // Counts the completed steps from the start of the saga's order and stops at the first
            // gap, so reached is the position of the next open step.
            int reached = 0;
            while (reached < order.size() && completed.contains(saga + ":" + order.get(reached))) reached++;
            int position = NativeStoryOrder.position(key);
            if (position < 0) return false;
            // A gated saga stays unknown until the arc before it is finished: a frieza key (arc 1)
            // is unknown while arc() is 0.
            if (arc >= 0 && arc() < arc) return false;
            // Known if completed, or at or before the next open step (an ungated saga must also
            // have been started), or if the player is already past this saga's arc.
            return completed.contains(key) || position <= reached && (arc >= 0 || chapter(saga) > 0) || arc >= 0 && arc() > arc;
        }
    }

    /**
     * Each family is dead between one key being done and a later key becoming known or done;
     * piccolo, for example, is dead from saiyan_saga:9 until frieza_saga:13 is known. Unknown
     * families are never dead.
     */
    public static boolean heroDead(String family, Progress p) {
        return switch (family) {
            case "goku" -> (p.done("saiyan_saga:1") && !p.knows("saiyan_saga:11")) || (p.done("android_saga:15") && !p.knows("buu_saga:4"));
            case "vegeta" -> (p.done("frieza_saga:14") && !p.done("frieza_saga:15")) || (p.done("buu_saga:16") && !p.knows("buu_saga:28"));
            case "piccolo" -> p.done("saiyan_saga:9") && !p.knows("frieza_saga:13");
            case "krillin" -> p.done("frieza_saga:15") && !p.done("frieza_saga:16");
            case "yamcha", "tien", "chaozu" -> p.done("saiyan_saga:8") && !p.done("frieza_saga:16");
            default -> false;
        };
    }

    // Caps the damage so that at least 5 percent of max health (and at least 1) remains.
    public static float safeDamage(float health, float maxHealth, float requested) {
        // NaN, infinite, zero or negative requests deal nothing. With health 100 and max 200 the
        // floor is 10, so at most 90 lands; with health 8 the cap goes negative and clamps to 0.
        if (!Float.isFinite(requested) || requested <= 0.0F) return 0.0F;
        return Math.max(0.0F, Math.min(requested, health - Math.max(1.0F, maxHealth * 0.05F)));
    }

    /**
     * before 50, current 40, penalty 5 gives 40; the result never exceeds current and never drops
     * below 0.
     */
    public static int evilAfter(int before, int current, int penalty) {
        return Math.max(0, Math.min(current, before - penalty));
    }

    private StoryRoamingPolicy() { }
}
