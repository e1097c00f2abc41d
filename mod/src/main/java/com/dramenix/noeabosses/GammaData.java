/*
 * Holds one player's Gamma look and 150% overdrive timers, and moves them between fields, NBT, the
 * player's persistent data and network buffers. Every save, load, copy and network transfer passes
 * through toTag or fromTag, and both call sanitize, so out-of-range values are clamped at each
 * crossing. getOrMigrate reads the compound under ROOT when it exists. Otherwise it builds the
 * data from the player's older prefixed string tags, saves it, and deletes those tags, so
 * migration runs at most once per player.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;

public final class GammaData {
    /**
     * Key of the compound inside the player's persistent data; its presence is what tells
     * getOrMigrate that migration already happened.
     */
    public static final String ROOT = "DragonBlockNoeaGamma";
    /**
     * Written into every saved compound as "version"; fromTag does not read it.
     */
    private static final int VERSION = 3;
    public boolean gammaUnlocked;
    /**
     * 0 or 1 after sanitize (limit 2); migration sets 1 only for a "bioandroid" origin.
     */
    public int gammaOrigin;
    /**
     * The non-zero defaults here survive loading, because fromTag only overwrites these fields
     * when their keys exist. Colours are indexes into GammaPalette.NAMES, so 1 is orange, 15
     * black, 8 light_gray, 14 red and 0 white.
     */
    public int gammaChestNumber = 1;
    public int gammaBodyColor = 1;
    public int gammaGloveColor = 15;
    public int gammaBeltColor = 15;
    public int gammaHelmetColor = 8;
    public int gammaCapeColor = 14;
    public int gammaNumberColor = 0;
    public int gammaHelmetFin;
    /**
     * Wall-clock milliseconds when the current 150% run began; 0 means no run is in progress.
     */
    public long gamma150StartTime;
    /**
     * Wall-clock milliseconds when the cooldown ends; 0 means no cooldown.
     */
    public long gamma150CooldownEnd;

    /**
     * Deep copy by an NBT round trip; because toTag sanitizes first, this instance is also clamped
     * as a side effect.
     */
    public GammaData copy() {
        return fromTag(toTag());
    }

    /**
     * Each int is clamped into 0..limit-1, so a body colour of 20 becomes 15 and -3 becomes 0; the
     * timestamps only lose negative values.
     */
    public void sanitize() {
        gammaOrigin = GammaPalette.clamp(gammaOrigin, 2);
        gammaChestNumber = GammaPalette.clamp(gammaChestNumber, 11);
        gammaBodyColor = GammaPalette.clamp(gammaBodyColor, 16);
        gammaGloveColor = GammaPalette.clamp(gammaGloveColor, 16);
        gammaBeltColor = GammaPalette.clamp(gammaBeltColor, 16);
        gammaHelmetColor = GammaPalette.clamp(gammaHelmetColor, 16);
        gammaCapeColor = GammaPalette.clamp(gammaCapeColor, 16);
        gammaNumberColor = GammaPalette.clamp(gammaNumberColor, 16);
        gammaHelmetFin = GammaPalette.clamp(gammaHelmetFin, 3);
        gamma150StartTime = Math.max(0, gamma150StartTime);
        gamma150CooldownEnd = Math.max(0, gamma150CooldownEnd);
    }

    public CompoundTag toTag() {
        // Mutates this object before writing, so saving a value of 99 also changes the caller's
        // field to the clamped value.
        sanitize();
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("version", VERSION);
        tag.m_128379_("gammaUnlocked", gammaUnlocked);
        tag.m_128405_("gammaOrigin", gammaOrigin);
        tag.m_128405_("gammaChestNumber", gammaChestNumber);
        tag.m_128405_("gammaBodyColor", gammaBodyColor);
        tag.m_128405_("gammaGloveColor", gammaGloveColor);
        tag.m_128405_("gammaBeltColor", gammaBeltColor);
        tag.m_128405_("gammaHelmetColor", gammaHelmetColor);
        tag.m_128405_("gammaCapeColor", gammaCapeColor);
        tag.m_128405_("gammaNumberColor", gammaNumberColor);
        tag.m_128405_("gammaHelmetFin", gammaHelmetFin);
        tag.m_128356_("gamma150StartTime", gamma150StartTime);
        tag.m_128356_("gamma150CooldownEnd", gamma150CooldownEnd);
        return tag;
    }

    public static GammaData fromTag(CompoundTag tag) {
        GammaData data = new GammaData();
        // A null tag yields all defaults.
        if (tag == null) {
            return data;
        }

        // Missing boolean, int and long keys read as false or 0 here, which matches these fields'
        // defaults.
        data.gammaUnlocked = tag.m_128471_("gammaUnlocked");
        data.gammaOrigin = tag.m_128451_("gammaOrigin");
        // Guarded so a missing key keeps the field's non-zero default instead of the getter's 0.
        if (tag.m_128441_("gammaChestNumber")) {
            data.gammaChestNumber = tag.m_128451_("gammaChestNumber");
        }
        if (tag.m_128441_("gammaBodyColor")) {
            data.gammaBodyColor = tag.m_128451_("gammaBodyColor");
        }
        if (tag.m_128441_("gammaGloveColor")) {
            data.gammaGloveColor = tag.m_128451_("gammaGloveColor");
        }
        if (tag.m_128441_("gammaBeltColor")) {
            data.gammaBeltColor = tag.m_128451_("gammaBeltColor");
        }
        if (tag.m_128441_("gammaHelmetColor")) {
            data.gammaHelmetColor = tag.m_128451_("gammaHelmetColor");
        }
        if (tag.m_128441_("gammaCapeColor")) {
            data.gammaCapeColor = tag.m_128451_("gammaCapeColor");
        }
        if (tag.m_128441_("gammaNumberColor")) {
            data.gammaNumberColor = tag.m_128451_("gammaNumberColor");
        }
        if (tag.m_128441_("gammaHelmetFin")) {
            data.gammaHelmetFin = tag.m_128451_("gammaHelmetFin");
        }
        data.gamma150StartTime = tag.m_128454_("gamma150StartTime");
        data.gamma150CooldownEnd = tag.m_128454_("gamma150CooldownEnd");
        // Clamps values that came from disk or from a client packet.
        data.sanitize();
        return data;
    }

    public static GammaData get(Player player) {
        // A missing ROOT compound reads as empty, so this returns defaults without migrating.
        return fromTag(player.getPersistentData().m_128469_(ROOT));
    }

    public static GammaData getOrMigrate(Player player) {
        CompoundTag persistent = player.getPersistentData();
        // 10 is the NBT compound tag type
        if (persistent.m_128425_(ROOT, 10)) {
            return get(player);
        }

        // Saving right away creates ROOT, so later calls take the branch above and never migrate
        // again.
        GammaData data = migrateLegacy(player);
        save(player, data);
        return data;
    }

    public static void save(Player player, GammaData data) {
        player.getPersistentData().m_128365_(ROOT, data.toTag());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130079_(toTag());
    }

    public static GammaData decode(FriendlyByteBuf buf) {
        return fromTag(buf.m_130260_());
    }

    private static GammaData migrateLegacy(Player player) {
        GammaData data = new GammaData();
        // Legacy values are encoded in tag names: for example "noeabosses.gamma.body.red" yields
        // "red", which maps to index 14.
        Set<String> tags = player.m_19880_();
        data.gammaUnlocked = tags.contains(GammaEvents.TAG_COMPLETE);
        // Limit 10 gives 0..9 here, whereas sanitize allows up to 10.
        data.gammaChestNumber = intValue(tags, "noeabosses.gamma.number.", 1, 10);
        data.gammaBodyColor = colorValue(tags, "noeabosses.gamma.body.", 1);
        data.gammaGloveColor = colorValue(tags, "noeabosses.gamma.gloves.", 15);
        data.gammaBeltColor = colorValue(tags, "noeabosses.gamma.belt.", 15);
        data.gammaHelmetColor = colorValue(tags, "noeabosses.gamma.helmet.", 8);
        data.gammaCapeColor = colorValue(tags, "noeabosses.gamma.color.", 14);
        data.gammaNumberColor = colorValue(tags, "noeabosses.gamma.number_color.", 0);
        // Any origin text other than "bioandroid", including a missing tag, becomes 0.
        data.gammaOrigin = "bioandroid".equalsIgnoreCase(value(tags, "noeabosses.gamma.origin.", "human")) ? 1 : 0;
        data.gamma150StartTime = longValue(tags, "noeabosses.gamma150.start.");
        data.gamma150CooldownEnd = longValue(tags, "noeabosses.gamma150.cooldown.");

        // An unlocked bioandroid Gamma also has a "human" race in the stats capability rewritten
        // to "bioandroid".
        if (data.gammaUnlocked && data.gammaOrigin == 1) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats != null && stats.getCharacter() != null && "human".equalsIgnoreCase(stats.getCharacter().getRace())) {
                stats.getCharacter().setRace("bioandroid");
            }
        }

        // Removal works from a separate list, so it does not modify the collection being iterated.
        List<String> obsolete = new ArrayList<>(tags);
        for (String tag : obsolete) {
            // This also removes GammaEvents.TAG_COMPLETE, because it starts with
            // "noeabosses.gamma.".
            if (tag.startsWith("noeabosses.gamma.") || tag.startsWith("noeabosses.gamma150.")) {
                player.m_20137_(tag);
            }
        }
        return data;
    }

    /**
     * The first tag with the prefix wins; if several exist, the set's iteration order decides
     * which one.
     */
    private static String value(Set<String> tags, String prefix, String fallback) {
        for (String tag : tags) {
            if (tag.startsWith(prefix)) {
                return tag.substring(prefix.length());
            }
        }
        return fallback;
    }

    /**
     * Non-numeric text makes parseInt throw, so the fallback is returned;
     * "noeabosses.gamma.number.12" gives 12, clamped to 9.
     */
    private static int intValue(Set<String> tags, String prefix, int fallback, int limit) {
        try {
            return GammaPalette.clamp(Integer.parseInt(value(tags, prefix, Integer.toString(fallback))), limit);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int colorValue(Set<String> tags, String prefix, int fallback) {
        // The fallback is passed as its own colour name, so a missing tag maps back to the same
        // index; unknown names also fall back.
        return GammaPalette.index(value(tags, prefix, GammaPalette.name(fallback)), fallback);
    }

    private static long longValue(Set<String> tags, String prefix) {
        try {
            // Negative values become 0, and unparsable text gives 0.
            return Math.max(0L, Long.parseLong(value(tags, prefix, "0")));
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }
}
