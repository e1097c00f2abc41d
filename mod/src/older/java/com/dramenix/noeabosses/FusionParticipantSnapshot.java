/*
 * Captures one fusion participant's state from a live server player, or builds an NPC placeholder,
 * and moves it to and from a CompoundTag. toTag and fromTag apply the same limits: strings are cut
 * to a fixed length and stripped of line breaks, and non-finite coordinates become 0. Food is held
 * to 0..20 and the selected slot to 0..8. The inventory and Curios fingerprints are hashes of the
 * lists' text form taken at capture. They are stored with the tag and later compared by
 * currentInventoryMatches against the player's current lists.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Self-contained copy of one fusion participant: identity, DragonMineZ data,
 * N-EA data, inventory, Curios, position and vitals, plus fingerprints of the
 * inventory and Curios lists for later comparison.
 */
public record FusionParticipantSnapshot(UUID uuid, String name, String race, boolean npc,
    CompoundTag stats, CompoundTag noea, ListTag inventory, ListTag curios,
    String dimension, double x, double y, double z, float yaw, float pitch,
    String gameMode, float health, int food, int selectedSlot,
    int inventoryFingerprint, int curiosFingerprint) {

    /** Captures the current state of one player. */
    public static FusionParticipantSnapshot capture(ServerPlayer player) {
        // A player without stats data still yields a snapshot: an empty race and a stats tag
        // holding only the pre-fusion health key.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        CompoundTag statsTag = stats == null ? new CompoundTag() : stats.save().m_6426_();
        statsTag.m_128350_("NoeaPreFusionMaxHealth", Math.max(1f, player.m_21233_()));
        // The inner Math.max lifts values below 1 before rounding, so 0.4 is stored as 1 and 2.6
        // as 3.
        if (stats != null) {
            // Battle power rounded and clamped to [1, 10^18].
            statsTag.m_128356_("NoeaPreFusionBattlePower", Math.max(1L,
                Math.min(1_000_000_000_000_000_000L,
                    Math.round(Math.max(1.0,
                        stats.getBattlePowerExact())))));
            // Appearance is written into its own compound under NoeaPreFusionAppearance.
            CompoundTag appearance = new CompoundTag();
            stats.getCharacter().saveAppearance(appearance);
            statsTag.m_128365_("NoeaPreFusionAppearance", appearance);
            // Full copy of the participant's DragonMineZ data sections.
            statsTag.m_128365_("NoeaPreFusionCharacter", stats.getCharacter().save());
            statsTag.m_128365_("NoeaPreFusionSkills", stats.getSkills().save());
            statsTag.m_128365_("NoeaPreFusionTechniques", stats.getTechniques().save());
            statsTag.m_128365_("NoeaPreFusionResources", stats.getResources().save());
            statsTag.m_128365_("NoeaPreFusionEffects", stats.getEffects().save());
            statsTag.m_128365_("NoeaPreFusionCooldowns", stats.getCooldowns().save());
            statsTag.m_128365_("NoeaPreFusionBonusStats", stats.getBonusStats().save());
        }
        String race = stats == null ? "" : stats.getCharacter().getRaceName();
        ListTag inventory = new ListTag();
        player.m_150109_().m_36026_(inventory);
        // The record keeps inventoryCopy and fingerprints that same list, so a later recomputation
        // over equal content gives the same value.
        ListTag inventoryCopy = inventory.m_6426_();
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        // A player with no Curios handler gets an empty list. Its fingerprint is the hash of the
        // empty list's text, not 0.
        ListTag curios = CuriosApi.getCuriosInventory(player)
            .resolve()
            .map(handler -> handler.saveInventory(false).m_6426_())
            .orElseGet(ListTag::new);
        // npc is false for captured players, and both fingerprints come from the exact lists
        // stored in the record.
        return new FusionParticipantSnapshot(player.m_20148_(), player.m_36316_().getName(),
            race == null ? "" : race, false,
            statsTag, V090Data.getOrMigrate(player).toTag(true), inventoryCopy,
            curios, dimension,
            player.m_20185_(), player.m_20186_(), player.m_20189_(),
            player.m_146908_(), player.m_146909_(),
            player.f_8941_.m_9290_().m_46405_(), player.m_21223_(),
            player.m_36324_().m_38702_(), player.m_150109_().f_35977_,
            fingerprint(inventoryCopy), fingerprint(curios));
    }

    /**
     * Snapshot of an NPC partner. Only its id, name, race and appearance are
     * kept; every player-specific field is empty or zero.
     */
    public static FusionParticipantSnapshot npc(UUID uuid, String name, String race,
                                                CompoundTag appearance) {
        // The appearance tag fills the stats slot, and every position, vital and fingerprint field
        // is 0 or empty.
        return new FusionParticipantSnapshot(uuid, name == null ? "" : name,
            race == null ? "" : race, true, appearance == null
                ? new CompoundTag() : appearance.m_6426_(),
            new CompoundTag(), new ListTag(), new ListTag(), "", 0.0, 0.0,
            0.0, 0.0f, 0.0f, "", 0.0f, 0, 0, 0, 0);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Uuid", uuid);
        // Name is limited to 64 characters, dimension to 128 and game mode to 24, with line breaks
        // turned into spaces.
        tag.m_128359_("Name", bounded(name, 64));
        tag.m_128359_("Race", V090Data.normalizeId(race));
        tag.m_128379_("Npc", npc);
        tag.m_128365_("Stats", stats.m_6426_());
        tag.m_128365_("Noea", noea.m_6426_());
        tag.m_128365_("Inventory", inventory.m_6426_());
        tag.m_128365_("Curios", curios.m_6426_());
        tag.m_128359_("Dimension", bounded(dimension, 128));
        // NaN or infinite coordinates and angles are written as 0, and negative health is written
        // as 0.
        tag.m_128347_("X", finite(x));
        tag.m_128347_("Y", finite(y));
        tag.m_128347_("Z", finite(z));
        tag.m_128350_("Yaw", Float.isFinite(yaw) ? yaw : 0.0f);
        tag.m_128350_("Pitch", Float.isFinite(pitch) ? pitch : 0.0f);
        tag.m_128359_("GameMode", bounded(gameMode, 24));
        tag.m_128350_("Health", Math.max(0.0f, Float.isFinite(health) ? health : 0.0f));
        // Food is clamped to 0..20 and the slot to 0..8, so a food value of 25 is saved as 20.
        tag.m_128405_("Food", Math.max(0, Math.min(20, food)));
        tag.m_128405_("SelectedSlot", Math.max(0, Math.min(8, selectedSlot)));
        // Fingerprints are written unchanged so that fromTag can keep the capture-time values.
        tag.m_128405_("InventoryFingerprint", inventoryFingerprint);
        tag.m_128405_("CuriosFingerprint", curiosFingerprint);
        return tag;
    }

    public static FusionParticipantSnapshot fromTag(CompoundTag tag) {
        // A tag without Uuid gets the UUID built from two zero longs.
        UUID uuid = tag.m_128403_("Uuid") ? tag.m_128342_("Uuid") : new UUID(0L, 0L);
        // 10 is the compound tag type id.
        ListTag inventory = tag.m_128437_("Inventory", 10).m_6426_();
        ListTag curios = tag.m_128437_("Curios", 10).m_6426_();
        // Reading repeats toTag's string, coordinate, health, food and slot limits, so a
        // hand-edited tag is bounded the same way. When a fingerprint key is absent, the
        // fingerprint is recomputed from the loaded list.
        return new FusionParticipantSnapshot(uuid, bounded(tag.m_128461_("Name"), 64),
            V090Data.normalizeId(tag.m_128461_("Race")), tag.m_128471_("Npc"),
            tag.m_128469_("Stats").m_6426_(),
            tag.m_128469_("Noea").m_6426_(), inventory, curios,
            bounded(tag.m_128461_("Dimension"), 128), finite(tag.m_128459_("X")),
            finite(tag.m_128459_("Y")), finite(tag.m_128459_("Z")),
            tag.m_128457_("Yaw"), tag.m_128457_("Pitch"),
            bounded(tag.m_128461_("GameMode"), 24), Math.max(0f, tag.m_128457_("Health")),
            Math.max(0, Math.min(20, tag.m_128451_("Food"))),
            Math.max(0, Math.min(8, tag.m_128451_("SelectedSlot"))),
            tag.m_128441_("InventoryFingerprint")
                ? tag.m_128451_("InventoryFingerprint") : fingerprint(inventory),
            tag.m_128441_("CuriosFingerprint")
                ? tag.m_128451_("CuriosFingerprint") : fingerprint(curios));
    }

    /** True when the player's current inventory and Curios match the captured fingerprints. */
    public boolean currentInventoryMatches(ServerPlayer player) {
        // The current lists are built the same way as in capture, so unchanged contents give equal
        // hashes. A match means equal hashes of the text form, not an item-by-item comparison.
        ListTag current = new ListTag();
        player.m_150109_().m_36026_(current);
        ListTag currentCurios = CuriosApi.getCuriosInventory(player)
            .resolve()
            .map(handler -> handler.saveInventory(false).m_6426_())
            .orElseGet(ListTag::new);
        return fingerprint(current) == inventoryFingerprint
            && fingerprint(currentCurios) == curiosFingerprint;
    }

    private static int fingerprint(ListTag inventory) {
        // Hashes the list's string form; a null list gives 0.
        return inventory == null ? 0 : inventory.toString().hashCode();
    }

    /**
     * NaN and infinities become 0.0.
     */
    private static double finite(double value) { return Double.isFinite(value) ? value : 0.0; }

    private static String bounded(String value, int limit) {
        if (value == null) return "";
        // Line breaks become spaces before trimming, and the text is then cut to the limit. So abc
        // followed by a newline becomes abc, and a 70-character name keeps its first 64
        // characters.
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= limit ? clean : clean.substring(0, limit);
    }
}
