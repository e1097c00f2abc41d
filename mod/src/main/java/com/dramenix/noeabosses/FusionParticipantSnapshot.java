/*
 * Records what is needed to restore a player after fusion and round-trips it through NBT. capture
 * reads a live ServerPlayer and adds NoeaPreFusion entries to its stats tag, while npc builds a
 * minimal record for a non-player contributor. toTag sanitizes values when writing and fromTag
 * repeats those limits when reading. The two fingerprints let currentInventoryMatches tell whether
 * the player's items changed since capture.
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

/** Durable copy of a participant's state. */
public record FusionParticipantSnapshot(UUID uuid, String name, String race, boolean npc,
                                        CompoundTag stats, CompoundTag noea, ListTag inventory,
                                        ListTag curios, String dimension, double x, double y, double z,
                                        float yaw, float pitch, String gameMode, float health,
                                        int food, int selectedSlot, int inventoryFingerprint,
                                        int curiosFingerprint) {
    public static FusionParticipantSnapshot capture(ServerPlayer player) {
        // Without a stats capability the stats tag starts empty, gets only the three NoeaPreFusion
        // flag and health entries, and race stays empty.
        StatsData statsData = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        CompoundTag stats = statsData == null ? new CompoundTag() : statsData.save().m_6426_();
        stats.m_128350_("NoeaPreFusionMaxHealth", Math.max(1f, player.m_21233_()));
        stats.m_128379_("NoeaPreFusionNoGravity", player.m_20068_());
        stats.m_128379_("NoeaPreFusionInvisible", player.m_20145_());
        if (statsData != null) {
            // Battle power is floored at 1.0 before rounding, then clamped to 1 through 10^18. A
            // zero or negative value is stored as 1, and a value that Math.round saturates to
            // Long.MAX_VALUE is stored as 10^18.
            long prefusionPause = Math.max(1L, Math.min(1_000_000_000_000_000_000L,
                    Math.round(Math.max(1.0, statsData.getBattlePowerExact()))));
            stats.m_128356_("NoeaPreFusionBattlePower", prefusionPause);
            // Each part of the stats data is saved under its own NoeaPreFusion key, so the one
            // stats tag carries the whole pre-fusion state.
            CompoundTag appearance = new CompoundTag();
            statsData.getCharacter().saveAppearance(appearance);
            stats.m_128365_("NoeaPreFusionAppearance", appearance);
            stats.m_128365_("NoeaPreFusionCharacter", statsData.getCharacter().save());
            stats.m_128365_("NoeaPreFusionSkills", statsData.getSkills().save());
            stats.m_128365_("NoeaPreFusionTechniques", statsData.getTechniques().save());
            stats.m_128365_("NoeaPreFusionResources", statsData.getResources().save());
            stats.m_128365_("NoeaPreFusionEffects", statsData.getEffects().save());
            stats.m_128365_("NoeaPreFusionCooldowns", statsData.getCooldowns().save());
            stats.m_128365_("NoeaPreFusionBonusStats", statsData.getBonusStats().save());
        }
        String race = statsData == null ? "" : statsData.getCharacter().getRaceName();
        ListTag inventory = new ListTag();
        player.m_150109_().m_36026_(inventory);
        ListTag inventoryCopy = inventory.m_6426_();
        // A player with no curios handler gets an empty list, so that case still has a fixed
        // fingerprint.
        ListTag curiosCopy = CuriosApi.getCuriosInventory(player).resolve()
                .map(handler -> handler.saveInventory(false).m_6426_())
                .orElseGet(ListTag::new);
        // The fingerprints come from the same lists stored in the record, so a later check of the
        // live inventory compares like with like.
        return new FusionParticipantSnapshot(player.m_20148_(), player.m_36316_().getName(),
                race == null ? "" : race, false, stats, V090Data.getOrMigrate(player).toTag(true),
                inventoryCopy, curiosCopy,
                player.m_9236_().m_46472_().m_135782_().toString(), player.m_20185_(),
                player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_(),
                player.f_8941_.m_9290_().m_46405_(), player.m_21223_(), player.m_36324_().m_38702_(),
                player.m_150109_().f_35977_, fingerprint(inventoryCopy), fingerprint(curiosCopy));
    }

    /**
     * The appearance tag fills the stats slot, which is where FusionNamePolicy reads FighterId and
     * Recipe. Position, inventory and fingerprints are all empty or zero.
     */
    public static FusionParticipantSnapshot npc(UUID uuid, String name, String race, CompoundTag appearance) {
        return new FusionParticipantSnapshot(uuid, name == null ? "" : name, race == null ? "" : race,
                true, appearance == null ? new CompoundTag() : appearance.m_6426_(), new CompoundTag(),
                new ListTag(), new ListTag(), "", 0d, 0d, 0d, 0f, 0f, "", 0f, 0, 0, 0, 0);
    }

    /**
     * Name, dimension and game mode lose line breaks and are capped at 64, 128 and 24 characters.
     * Non-finite coordinates and angles become 0, health is floored at 0, food is clamped to 0–20
     * and the selected slot to 0–8.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Uuid", uuid);
        tag.m_128359_("Name", bounded(name, 64));
        tag.m_128359_("Race", V090Data.normalizeId(race));
        tag.m_128379_("Npc", npc);
        tag.m_128365_("Stats", stats.m_6426_());
        tag.m_128365_("Noea", noea.m_6426_());
        tag.m_128365_("Inventory", inventory.m_6426_());
        tag.m_128365_("Curios", curios.m_6426_());
        tag.m_128359_("Dimension", bounded(dimension, 128));
        tag.m_128347_("X", finite(x));
        tag.m_128347_("Y", finite(y));
        tag.m_128347_("Z", finite(z));
        tag.m_128350_("Yaw", Float.isFinite(yaw) ? yaw : 0f);
        tag.m_128350_("Pitch", Float.isFinite(pitch) ? pitch : 0f);
        tag.m_128359_("GameMode", bounded(gameMode, 24));
        tag.m_128350_("Health", Math.max(0f, Float.isFinite(health) ? health : 0f));
        tag.m_128405_("Food", Math.max(0, Math.min(20, food)));
        tag.m_128405_("SelectedSlot", Math.max(0, Math.min(8, selectedSlot)));
        tag.m_128405_("InventoryFingerprint", inventoryFingerprint);
        tag.m_128405_("CuriosFingerprint", curiosFingerprint);
        return tag;
    }

    public static FusionParticipantSnapshot fromTag(CompoundTag tag) {
        // The string caps and the coordinate, health, food and slot limits are applied again on
        // read.
        UUID uuid = tag.m_128403_("Uuid") ? tag.m_128342_("Uuid") : new UUID(0, 0);
        // 10 is the compound tag type id
        ListTag inventory = tag.m_128437_("Inventory", 10).m_6426_();
        ListTag curios = tag.m_128437_("Curios", 10).m_6426_();
        // When a tag has no stored fingerprints, they are recomputed from the loaded lists, so
        // they match that inventory until it changes.
        return new FusionParticipantSnapshot(uuid, bounded(tag.m_128461_("Name"), 64),
                V090Data.normalizeId(tag.m_128461_("Race")), tag.m_128471_("Npc"),
                tag.m_128469_("Stats").m_6426_(), tag.m_128469_("Noea").m_6426_(), inventory, curios,
                bounded(tag.m_128461_("Dimension"), 128), finite(tag.m_128459_("X")),
                finite(tag.m_128459_("Y")), finite(tag.m_128459_("Z")),
                tag.m_128457_("Yaw"), tag.m_128457_("Pitch"), bounded(tag.m_128461_("GameMode"), 24),
                Math.max(0f, tag.m_128457_("Health")), Math.max(0, Math.min(20, tag.m_128451_("Food"))),
                Math.max(0, Math.min(8, tag.m_128451_("SelectedSlot"))),
                tag.m_128441_("InventoryFingerprint") ? tag.m_128451_("InventoryFingerprint") : fingerprint(inventory),
                tag.m_128441_("CuriosFingerprint") ? tag.m_128451_("CuriosFingerprint") : fingerprint(curios));
    }

    /** True when the player's inventory and curios still match the captured fingerprints. */
    public boolean currentInventoryMatches(ServerPlayer player) {
        // Serializes the live inventory and curios the same way capture does; a change in either
        // one makes the result false.
        ListTag current = new ListTag();
        player.m_150109_().m_36026_(current);
        ListTag currentCurios = CuriosApi.getCuriosInventory(player).resolve()
                .map(handler -> handler.saveInventory(false).m_6426_())
                .orElseGet(ListTag::new);
        return fingerprint(current) == inventoryFingerprint
                && fingerprint(currentCurios) == curiosFingerprint;
    }

    private static int fingerprint(ListTag inventory) {
        // Hashes the list's text form, so any change to that text changes the fingerprint; a null
        // list gives 0.
        return inventory == null ? 0 : inventory.toString().hashCode();
    }
    private static double finite(double value) { return Double.isFinite(value) ? value : 0d; }
    private static String bounded(String value, int limit) {
        if (value == null) return "";
        // Line breaks become spaces before trimming, so " Steve\n" is stored as Steve.
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= limit ? clean : clean.substring(0, limit);
    }
}
