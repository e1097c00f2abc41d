/*
 * Stores the Treasure Planet's one-time position in space, the identity that locator items must
 * carry, and the flags and cursors that track the building of its gate and vaults. get fetches
 * this one record from the server's saved-data storage under the name noea_treasure_planet, using
 * load for a saved copy or the constructor for a new one. locate fixes the orbit once, and body
 * turns the stored position into a landmark entry. Other code changes the public fields directly
 * and must mark the data dirty afterwards so that save writes them back.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class TreasurePlanetData extends SavedData {
    public static final long ID = V095CustomPlanetPolicy.stableId("Noea Legendary Treasure Planet");
    /**
     * A new record gets a random identity, and load replaces it with the saved one, so it stays
     * stable across restarts. Locator items carry this value in their TreasureWorld tag, and
     * validKey compares the two.
     */
    public UUID keyWorld = UUID.randomUUID();
    public long seed;
    public double x;
    public double y = 180;
    public double z;
    public boolean located;
    public boolean gateBuilt;
    public boolean open;
    /**
     * Holds entries of the form "playerUUID:planetId", so each player gets only one reward roll
     * per planet.
     */
    public final Set<String> missionRolls = new HashSet<>();
    /**
     * Players who won a locator that has not yet fitted into their inventory.
     */
    public final Set<UUID> pendingKeys = new HashSet<>();
    public boolean vaultBuilt;
    public int vaultCursor;
    public int embeddedCursor;
    public boolean embeddedBuilt;

    public static TreasurePlanetData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(TreasurePlanetData::load, TreasurePlanetData::new, "noea_treasure_planet");
    }

    public DeepSpaceLandmarksPacket.Entry body() {
        return new DeepSpaceLandmarksPacket.Entry((byte) 0, ID, seed, x, y, z, 3, 17, 0);
    }

    /**
     * The seed comes from the space level's seed XOR the planet ID, so a given world always tries
     * the same candidate orbits in the same order. Up to 256 points on a ring are tested.
     */
    public void locate(ServerLevel space) {
        if (located) return;
        seed = DeepSpaceTravel.mix64(space.m_7328_() ^ ID);
        var random = new Random(seed);
        for (int i = 0; i < 256; i++) {
            var angle = random.nextDouble() * Math.PI * 2;
            // nextInt(18_000) gives 0 to 17 999, so the orbit radius falls between 22 000 and 39
            // 999 blocks.
            var radius = 22_000 + random.nextInt(18_000);
            var candidateX = Math.cos(angle) * radius;
            var candidateZ = Math.sin(angle) * radius;
            var position = new Vec3(candidateX, y, candidateZ);
            // Keep the planet clear of other bodies, with wider margins for larger kinds
            var clear = DeepSpaceEvents.galaxyBodiesWithoutTreasure(space, position, 1800)
                    .stream().allMatch(body -> {
                        // Distances are compared squared. A moon needs more than 240² = 57 600,
                        // and a body of type 1 needs more than 1000² = 1 000 000.
                        var exclusion = body.type() == 1 ? 1000.0
                                : body.bodyKind() == DeepSpacePlanetEntity.STAR ? 800.0
                                : body.bodyKind() == DeepSpacePlanetEntity.MOON ? 240.0 : 400.0;
                        return position.m_82531_(body.x(), body.y(), body.z()) > exclusion * exclusion;
                    });
            if (clear) {
                x = candidateX;
                z = candidateZ;
                located = true;
                // Marks the data dirty so the fixed orbit is saved and located stops any later
                // recomputation.
                m_77762_();
                return;
            }
        }
        // located stays false here, so a later call starts again from the same seed.
        throw new IllegalStateException("No clear orbit found for Treasure Planet");
    }

    public static TreasurePlanetData load(CompoundTag tag) {
        var data = new TreasurePlanetData();
        // If the tag has no KeyWorld, the random identity from the field initializer is kept.
        if (tag.m_128403_("KeyWorld")) data.keyWorld = tag.m_128342_("KeyWorld");
        data.seed = tag.m_128454_("Seed");
        data.x = tag.m_128459_("X");
        // An absent Y falls back to 180, the same default as the field.
        data.y = tag.m_128441_("Y") ? tag.m_128459_("Y") : 180;
        data.z = tag.m_128459_("Z");
        data.located = tag.m_128471_("Located");
        data.gateBuilt = tag.m_128471_("GateBuilt");
        data.open = tag.m_128471_("Open");
        data.vaultBuilt = tag.m_128471_("VaultBuilt");
        // Stored cursors below zero are clamped to 0.
        data.vaultCursor = Math.max(0, tag.m_128451_("VaultCursor"));
        data.embeddedCursor = Math.max(0, tag.m_128451_("EmbeddedCursor"));
        data.embeddedBuilt = tag.m_128471_("EmbeddedBuilt");
        // Type 8 is the NBT string tag, so list entries of any other type are not returned.
        for (var value : tag.m_128437_("MissionRolls", 8)) data.missionRolls.add(value.m_7916_());
        // Malformed UUID strings are skipped silently instead of failing the whole load.
        for (var value : tag.m_128437_("PendingKeys", 8)) {
            try {
                data.pendingKeys.add(UUID.fromString(value.m_7916_()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    /**
     * Writes every field under the same keys that load reads. The two sets are stored as lists of
     * strings.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128362_("KeyWorld", keyWorld);
        tag.m_128356_("Seed", seed);
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128379_("Located", located);
        tag.m_128379_("GateBuilt", gateBuilt);
        tag.m_128379_("Open", open);
        tag.m_128379_("VaultBuilt", vaultBuilt);
        tag.m_128405_("VaultCursor", vaultCursor);
        tag.m_128405_("EmbeddedCursor", embeddedCursor);
        tag.m_128379_("EmbeddedBuilt", embeddedBuilt);
        var rolls = new ListTag();
        missionRolls.forEach(value -> rolls.add(StringTag.m_129297_(value)));
        tag.m_128365_("MissionRolls", rolls);
        var keys = new ListTag();
        pendingKeys.forEach(value -> keys.add(StringTag.m_129297_(value.toString())));
        tag.m_128365_("PendingKeys", keys);
        return tag;
    }
}
