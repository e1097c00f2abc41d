/*
 * Turns a fusion partner's id, display name and recipe id into a Profile of skill levels, a forms
 * label and minimum form masteries. resolve joins the three inputs into one lowercase identity
 * string, tests it against character keyword groups in a fixed order, and uses the first group
 * that matches. The helpers profile, saiyanProfile and frostProfile then derive the mastery list
 * from the chosen levels through prerequisiteMastery. The Profile and MasteryGrant constructors
 * clamp and filter whatever they receive, so every Profile holds bounded levels and minimums
 * whichever path built it.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maps a fusion partner's identity to the skill levels and form masteries it
 * grants. The profile is chosen from the partner id, name and recipe id.
 */
public final class FusionPartnerProfile {
    /** Minimum mastery granted for one form of a skill group. */
    public record MasteryGrant(String group, String form, double minimum) {
        /**
         * The minimum is clamped to 0..100, so 150 becomes 100 and -5 becomes 0. A grant left at 0
         * is later dropped when it is put into a Profile.
         */
        public MasteryGrant {
            group = V090Data.normalizeId(group);
            form = V090Data.normalizeId(form);
            minimum = Math.max(0.0, Math.min(100.0, minimum));
        }
    }

    /** Skills, levels and masteries granted by a partner. */
    public record Profile(String id, String forms, Map<String, Integer> grants,
                          List<MasteryGrant> masteryGrants) {
        public Profile {
            id = V090Data.normalizeId(id);
            forms = forms == null ? "" : forms.trim();
            // Levels are copied into a fresh insertion-ordered map. Keys that normalize to empty
            // are dropped and levels are clamped to 0..32, so 40 becomes 32. When two skills
            // normalize to the same key, the one visited last sets the level.
            LinkedHashMap<String, Integer> clean = new LinkedHashMap<>();
            if (grants != null) {
                grants.forEach((skill, level) -> {
                    String key = V090Data.normalizeId(skill);
                    if (!key.isEmpty()) clean.put(key,
                        Math.max(0, Math.min(32, level.intValue())));
                });
            }
            // Wrapping the fresh map means later changes to the caller's map cannot reach the
            // profile.
            grants = Collections.unmodifiableMap(clean);
            // A null list becomes empty. Null grants, grants with a blank group or form, and
            // grants with a non-positive minimum are filtered out. Stream.toList yields an
            // unmodifiable list.
            masteryGrants = masteryGrants == null ? List.of() : masteryGrants.stream()
                .filter(grant -> grant != null && !grant.group().isBlank()
                    && !grant.form().isBlank() && grant.minimum() > 0.0)
                .toList();
        }
    }

    public static Profile resolve(String partnerId, String partnerName, String recipeId) {
        String exact = V090Data.normalizeId(partnerId);
        String recipe = V090Data.normalizeId(recipeId);
        // A recipe id ending in /fighter/<id> names the exact partner.
        int fighter = recipe.lastIndexOf("/fighter/");
        // 9 is the length of /fighter/, so an id is taken only when at least one character follows
        // it. For a/fighter/goku_end the exact id becomes goku_end, overriding partnerId.
        if (fighter >= 0 && fighter + 9 < recipe.length()) {
            exact = recipe.substring(fighter + 9);
        }
        // All three sources go into one identity, so a keyword in the name or the recipe counts as
        // much as one in the id.
        String identity = (exact + " " + V090Data.normalizeId(partnerName) + " " + recipe)
            .toLowerCase(Locale.ROOT);
        // With no exact id, the first non-blank word of the identity is used: the lowercased name,
        // else the recipe, else unknown_partner.
        String profileId = exact.isEmpty() ? firstIdentity(identity) : exact;

        // Gohan is checked before the other groups because ids such as gohan_cell contain cell and
        // would otherwise reach the Cell branch.
        if (contains(identity, "gohan")) return gohan(profileId, identity);

        if (contains(identity, "goku", "kakarot")) {
            LinkedHashMap<String, Integer> grants = new LinkedHashMap<>();
            // A kid Goku gets superforms 0; the key stays in the grants but yields no mastery. Any
            // other Goku gets 6, which through saiyanProfile yields mastery grants for the
            // mastered form and Super Saiyan 2.
            grants.put("superforms", contains(identity, "kid_goku", "goku_kid") ? 0 : 6);
            // Matching is by substring, so any identity containing god, blue, mui or
            // ultra_instinct adds godforms, and that also switches the forms label.
            if (contains(identity, "god", "blue", "mui", "ultra_instinct")) grants.put("godforms", 4);
            return saiyanProfile(profileId, grants, grants.containsKey("godforms")
                ? "Super Saiyan 1-3 + God forms"
                : "Super Saiyan 1-3");
        }
        if (contains(identity, "vegeta")) {
            LinkedHashMap<String, Integer> grants = grants("superforms", 5);
            if (contains(identity, "god", "blue", "evolved")) grants.put("godforms", 4);
            return saiyanProfile(profileId, grants, grants.containsKey("godforms")
                ? "Super Saiyan 1-2 + God forms"
                : "Super Saiyan 1-2");
        }
        if (contains(identity, "trunks", "goten")) {
            return saiyanProfile(profileId, grants("superforms", 5),
                "Super Saiyan 1-2");
        }
        if (contains(identity, "broly", "kale", "caulifla")) {
            LinkedHashMap<String, Integer> grants = grants("superforms", 5);
            // legendaryforms sits beside superforms 5, so saiyanProfile adds only the mastered
            // Super Saiyan grant.
            grants.put("legendaryforms", 3);
            return saiyanProfile(profileId, grants,
                "Super Saiyan 1-2 + Legendary forms");
        }
        if (contains(identity, "frieza", "freeza", "frost", "cooler")) {
            LinkedHashMap<String, Integer> grants = grants("superforms", 5);
            grants.put("friezabiodata", 2);
            grants.put("frostgodforms", 2);
            // superforms 5 together with frostgodforms 2 gives frostProfile five mastery grants:
            // four evolution forms and golden.
            return frostProfile(profileId, grants,
                contains(identity, "cooler") ? "Cooler transformations + Golden/Black forms"
                    : "Frieza race transformations + Golden/Black forms");
        }
        // Cell partners go through profile, not saiyanProfile, so superforms 5 brings no mastery
        // here.
        if (contains(identity, "perfect_cell", "cell")) {
            LinkedHashMap<String, Integer> grants = grants("superforms", 5);
            grants.put("androidforms", 5);
            grants.put("piccolobiodata", 2);
            return profile(profileId, grants, "Bio-Android + Android transformations");
        }
        if (contains(identity, "piccolo", "namek")) {
            return profile(profileId, grants("superforms", 5), "Namekian transformations");
        }
        if (contains(identity, "buu", "majin")) {
            LinkedHashMap<String, Integer> grants = grants("superforms", 4);
            grants.put("mimicforms", 2);
            return profile(profileId, grants, "Majin transformations + Mimic");
        }
        // This branch is reached only when no earlier group matched, so an identity containing
        // both cell and android lands in the Cell branch.
        if (contains(identity, "android", "gamma")) {
            return profile(profileId, grants("androidforms", 5), "Android transformations");
        }
        if (contains(identity, "beerus", "sphinxian", "champa")) {
            LinkedHashMap<String, Integer> grants = grants("superforms", 3);
            grants.put("sphinxianforms", 3);
            // The Profile is built directly so that its two 25-point mastery grants are set here
            // instead of by prerequisiteMastery.
            return new Profile(profileId, "Sphinxian transformations", grants, List.of(
                new MasteryGrant("sphinxianforms", "huntinginstinct", 25.0),
                new MasteryGrant("sphinxianforms", "apex", 25.0)));
        }
        // Demon partners get superforms 3, which prerequisiteMastery turns into awakened and
        // archdemon grants. shin counts only as the whole exact id, not as a substring.
        if (contains(identity, "demon", "glind", "kai", "shinjin", "zamasu", "kibito")
            || "shin".equals(exact)) {
            LinkedHashMap<String, Integer> grants = grants("superforms", 3);
            grants.put("demonforms", 3);
            return profile(profileId, grants, "Demon/Glind transformations");
        }

        // Unknown partners keep their id but grant nothing.
        return profile(profileId, new LinkedHashMap<>(), "No additional partner forms");
    }

    private static Profile gohan(String id, String identity) {
        LinkedHashMap<String, Integer> grants = new LinkedHashMap<>();
        // A kid Gohan returns a profile with no grants and no mastery.
        if (contains(identity, "kid_gohan", "gohan_kid")) {
            return profile(id, grants, "No additional partner forms");
        }
        // ssj2, ultimate, gohan_end or gohan_late give level 5, a bare ssj gives 4, and anything
        // else gives 5. For gohan_ssj that is 4, labelled Super Saiyan, with no mastery; level 5
        // adds the mastered Super Saiyan grant.
        int superLevel = contains(identity, "ssj2", "ultimate", "gohan_end",
            "gohan_late") ? 5 : contains(identity, "ssj") ? 4 : 5;
        grants.put("superforms", superLevel);
        // A plain Gohan, one without any stage marker checked by plainMaster, gets both ultimate
        // and beastforms at level 1.
        if (contains(identity, "ultimate") || plainMaster(identity, "gohan")) {
            grants.put("ultimate", 1);
        }
        if (plainMaster(identity, "gohan") || contains(identity, "beast")) {
            grants.put("beastforms", 1);
        }
        String forms = superLevel >= 5 ? "Super Saiyan 1-2" : "Super Saiyan";
        if (grants.containsKey("ultimate")) forms += " + Ultimate";
        if (grants.containsKey("beastforms")) forms += " + Beast";
        return saiyanProfile(id, grants, forms);
    }

    /**
     * True when the identity names the master but has neither a kid_ or future_ prefix nor any of
     * the _kid, _future, _cell, _end, _late, _ssj, _ultimate or _beast suffixes.
     */
    private static boolean plainMaster(String identity, String master) {
        return identity.contains(master) && !contains(identity,
            "kid_" + master, master + "_kid", "future_" + master, master + "_future",
            master + "_cell", master + "_end", master + "_late", master + "_ssj",
            master + "_ultimate", master + "_beast");
    }

    /**
     * Returns a mutable map so that branches can add more skills after the first one.
     */
    private static LinkedHashMap<String, Integer> grants(String skill, int level) {
        LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
        result.put(skill, level);
        return result;
    }

    /**
     * An empty id is replaced by unknown_partner. Mastery comes from prerequisiteMastery without
     * Saiyan lineage, so only demonforms can add any.
     */
    private static Profile profile(String id, LinkedHashMap<String, Integer> grants,
                                   String forms) {
        return new Profile(id.isEmpty() ? "unknown_partner" : id, forms, grants,
            prerequisiteMastery(grants, false));
    }

    /**
     * Same as profile but with Saiyan lineage, so superforms 5, 6 and 8 unlock the mastered,
     * second and third Super Saiyan grants.
     */
    private static Profile saiyanProfile(String id, LinkedHashMap<String, Integer> grants,
                                         String forms) {
        return new Profile(id.isEmpty() ? "unknown_partner" : id, forms, grants,
            prerequisiteMastery(grants, true));
    }

    private static Profile frostProfile(String id, LinkedHashMap<String, Integer> grants,
                                        String forms) {
        // The helper's result is copied into a mutable list because List.copyOf returns an
        // unmodifiable one.
        ArrayList<MasteryGrant> mastery = new ArrayList<>(prerequisiteMastery(grants, false));
        // Each superforms level from 2 to 5 unlocks one more evolution form, cumulatively; level 3
        // gives second and third.
        int superLevel = grants.getOrDefault("superforms", 0);
        if (superLevel >= 2) mastery.add(new MasteryGrant("evolutionforms", "second", 25));
        if (superLevel >= 3) mastery.add(new MasteryGrant("evolutionforms", "third", 25));
        if (superLevel >= 4) mastery.add(new MasteryGrant("evolutionforms", "final", 25));
        if (superLevel >= 5) mastery.add(new MasteryGrant("evolutionforms", "fullpower", 25));
        if (grants.getOrDefault("frostgodforms", 0) >= 2) {
            mastery.add(new MasteryGrant("frostgodforms", "golden", 25));
        }
        return new Profile(id.isEmpty() ? "unknown_partner" : id, forms, grants,
            List.copyOf(mastery));
    }

    /**
     * demonforms takes precedence over lineage, so a Saiyan grant set that also held demonforms
     * would get only demon masteries. Thresholds are cumulative: superforms 6 yields two Super
     * Saiyan grants and 8 yields three.
     */
    private static List<MasteryGrant> prerequisiteMastery(Map<String, Integer> grants,
                                                          boolean saiyanLineage) {
        ArrayList<MasteryGrant> result = new ArrayList<>();
        int superLevel = grants == null ? 0 : grants.getOrDefault("superforms", 0);
        if (grants != null && grants.containsKey("demonforms")) {
            if (superLevel >= 2) result.add(new MasteryGrant("demonforms", "awakened", 25));
            if (superLevel >= 3) result.add(new MasteryGrant("demonforms", "archdemon", 25));
        } else if (saiyanLineage) {
            if (superLevel >= 5) result.add(new MasteryGrant("supersaiyan",
                "supersaiyanmastered", 25));
            if (superLevel >= 6) result.add(new MasteryGrant("supersaiyan",
                "supersaiyan2", 25));
            if (superLevel >= 8) result.add(new MasteryGrant("supersaiyan",
                "supersaiyan3", 25));
        }
        return List.copyOf(result);
    }

    /**
     * True when any token is a substring of value; with no tokens the result is false.
     */
    private static boolean contains(String value, String... tokens) {
        for (String token : tokens) if (value.contains(token)) return true;
        return false;
    }

    private static String firstIdentity(String identity) {
        // A string that starts with a space splits into a leading empty token, which the blank
        // check skips.
        for (String token : identity.split("\\s+")) {
            if (!token.isBlank()) return token;
        }
        return "unknown_partner";
    }

    private FusionPartnerProfile() { }
}
