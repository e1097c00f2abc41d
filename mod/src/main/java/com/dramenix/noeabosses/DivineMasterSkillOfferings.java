/*
 * Patches the live skills config's master offering lists so that the divine masters teach fixed
 * skill sets. The patch runs on every 20th client tick and once when the server starts. Each run
 * first calls NoeaFormSkillRegistry and DivineTechniques, then strips "ultraego" from every
 * offering list and writes the beerus, whis and grand_priest lists through the ritual-skill and
 * UltraEgoUnlockPolicy filters. It also makes sure gohan's list holds "beastforms". The offerings
 * map is edited in place, and any Throwable thrown inside patchOfferings is swallowed.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DivineMasterSkillOfferings {

    /**
     * Counts END-phase client ticks since the last patch and is reset to 0 when it reaches 20.
     */
    private static int clientTicks;

    /**
     * This includes "ultraego". removeUltraEgoFromAllOfferings runs before these lists are
     * written, so whether the skill survives is left to UltraEgoUnlockPolicy.filterMasterOffering.
     */
    private static final List<String> BEERUS_BASE = Arrays.asList(
            "fly", "jump", "sprint", "meditation",
            "kisense", "kicontrol", "kimanipulation", "kiboost", "kiprotection", "potentialunlock",
            "godforms", "ultraego",
            "defense_penetration", "healing_reduction",
            "super_god_fist", "big_bang", "death_beam", "supernova", "final_explosion", "ki_barrage", "deadly_dance");

    private static final List<String> WHIS_SKILLS = Arrays.asList(
            "fly", "jump", "sprint", "meditation",
            "kisense", "kicontrol", "kimanipulation", "kiboost", "kiprotection", "ki_infusion", "potentialunlock",
            "godforms", "godkienhancement", "ultrainstinct", "instant_transmission",
            "defense_penetration", "healing_reduction",
            "super_god_fist", "soul_punisher", "kamehameha", "ki_barrage", "meteor", "deadly_dance_vegetto");

    private DivineMasterSkillOfferings() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Ticks 1 to 19 return early. The 20th tick resets the counter and patches, so the patch
        // runs once per 20 ticks.
        if (++clientTicks < 20) return;
        clientTicks = 0;
        NoeaFormSkillRegistry.applyToLiveConfig();
        DivineTechniques.register();
        patchOfferings();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Runs the same three steps once at server start, without waiting for client ticks.
        NoeaFormSkillRegistry.applyToLiveConfig();
        DivineTechniques.register();
        patchOfferings();
    }

    @SuppressWarnings("unchecked")
    public static void patchOfferings() {
        try {
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            // With no config or no offerings map, nothing is patched.
            if (skills == null || skills.getSkillOfferings() == null) return;
            Map o = skills.getSkillOfferings();
            // Runs first, so every existing list, gohan's included, is rebuilt as a fresh list of
            // strings without "ultraego" before the divine lists are written.
            removeUltraEgoFromAllOfferings(o);

            // Copies BEERUS_BASE because Arrays.asList is fixed-size, so adding "hakai" to it
            // directly would throw.
            List<String> beerus = new ArrayList<String>(BEERUS_BASE);
            beerus.add("hakai");
            putDivineOffering(o, "beerus", beerus);
            putDivineOffering(o, "whis", WHIS_SKILLS);

            // LinkedHashSet drops duplicates and keeps first-insertion order: Whis's skills come
            // first, then Beerus-only ones, then strings from every other list, then the sorted
            // config skill ids.
            LinkedHashSet<String> grandPriest = new LinkedHashSet<String>(WHIS_SKILLS);
            grandPriest.addAll(BEERUS_BASE);
            grandPriest.add("hakai");
            // Reads the map after beerus and whis were rewritten, so their filtered lists feed in.
            // Any earlier grand_priest list also feeds in. Entries that are not strings are
            // skipped.
            for (Object value : o.values()) {
                if (value instanceof List<?>) {
                    for (Object entry : (List<?>) value) {
                        if (entry instanceof String) grandPriest.add((String) entry);
                    }
                }
            }
            // The TreeSet sorts the skill ids, so ids added here appear in alphabetical order.
            grandPriest.addAll(new TreeSet<String>(skills.getSkills().keySet()));
            // Drops "candy_beam" in any letter case, whichever source added it.
            grandPriest.removeIf(skill -> "candy_beam".equalsIgnoreCase(skill));
            putDivineOffering(o, "grand_priest", grandPriest);

            // Rebuilds gohan's list from its string entries only. If gohan has no list, the result
            // is just "beastforms".
            List<String> gohan = new ArrayList<String>();
            Object existingGohan = o.get("gohan");
            if (existingGohan instanceof List<?>) {
                for (Object entry : (List<?>) existingGohan) {
                    if (entry instanceof String) gohan.add((String) entry);
                }
            }
            // The case-sensitive check stops a duplicate from being added on each rerun.
            if (!gohan.contains("beastforms")) gohan.add("beastforms");
            o.put("gohan", gohan);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes ritual-only skills first, then passes the result to the Ultra Ego policy filter with
     * the flag true. The returned value replaces the master's entry.
     */
    static void putDivineOffering(Map offerings, String masterId, Iterable<String> skills) {
        offerings.put(masterId,
                UltraEgoUnlockPolicy.filterMasterOffering(masterId, withoutRitualOnlySkills(skills), true));
    }

    static void removeUltraEgoFromAllOfferings(Map offerings) {
        if (offerings == null) return;
        // Iterates over a copy of the keys while writing values back into the map. Values that are
        // not Iterable are left as they are.
        for (Object key : new ArrayList<Object>(offerings.keySet())) {
            Object value = offerings.get(key);
            if (value instanceof Iterable<?>) {
                List<String> filtered = new ArrayList<String>();
                for (Object entry : (Iterable<?>) value) {
                    if (entry instanceof String && !"ultraego".equalsIgnoreCase((String) entry)) {
                        filtered.add((String) entry);
                    }
                }
                offerings.put(key, filtered);
            }
        }
    }

    /**
     * Keeps the input order, and null entries pass through.
     */
    static List<String> withoutRitualOnlySkills(Iterable<String> skills) {
        List<String> out = new ArrayList<String>();
        for (String skill : skills) {
            if (!isUltimateRitualSkill(skill)) out.add(skill);
        }
        return out;
    }

    // Matches "ultimate" itself or any namespaced id ending in ":ultimate".
    private static boolean isUltimateRitualSkill(String skill) {
        if (skill == null) return false;
        // For "mod:ultimate" (length 12), the comparison starts at 3 and matches ":ultimate". For
        // strings shorter than 9 characters it starts at 0 and runs past the end, so only the
        // exact "ultimate" check can match.
        return "ultimate".equalsIgnoreCase(skill)
                || skill.regionMatches(true, Math.max(0, skill.length() - 9), ":ultimate", 0, 9);
    }
}
