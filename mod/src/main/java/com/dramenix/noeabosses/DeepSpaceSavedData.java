/*
 * Keeps one world-wide record of deep-space progress and writes it to NBT. It tracks destroyed and
 * restored planets with their destruction clocks, which surfaces, sectors and asteroids have been
 * generated or changed, planet names and body layouts, per-planet encounter records, and Super
 * Dragon Ball collection with its respawn timer. Callers obtain the shared instance through get,
 * then query or mutate it through the methods below. Every mutator calls m_77762_ whenever it
 * changes something, and most skip that call when nothing changed. load and m_7176_ mirror each
 * other key for key, so a key renamed in one must be renamed in the other.
 */
package com.dramenix.noeabosses;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class DeepSpaceSavedData extends SavedData {

    /**
     * Storage key passed to the lookup in get; changing it makes existing worlds start from empty
     * data.
     */
    private static final String DATA_NAME = "noeabosses_deep_space";

    private final Set<Long> destroyedPlanets = new HashSet<>();
    /**
     * Destruction start times keyed by planet id; an entry exists only while a destruction is
     * running, and completeDestruction or restorePlanet removes it.
     */
    private final Map<Long, Long> destructionStartedAt = new HashMap<>();
    private final Set<Long> completedDestructions = new HashSet<>();
    private final Set<Long> generatedPlanetSurfaces = new HashSet<>();
    private final Set<Long> expandedPlanetSurfaces = new HashSet<>();
    private final Set<Long> savedPlanets = new HashSet<>();
    private final Set<Long> generatedAsteroidSectors = new HashSet<>();
    private final Set<Long> enhancedAsteroidSectors = new HashSet<>();
    private final Set<Long> generatedStationSectors = new HashSet<>();
    private final Set<Long> destroyedAsteroids = new HashSet<>();
    private final Set<Long> themedPlanetSurfaces = new HashSet<>();
    private final Set<Long> concreteMoonSurfaces = new HashSet<>();
    private final Set<Integer> collectedSuperDragonBalls = new HashSet<>();
    /**
     * Encounter state per planet; an id with no entry reads as status 0, empty owner, zero power,
     * stage 0 and no minion progress.
     */
    private final Map<Long, PlanetRecord> planetRecords = new HashMap<>();
    private final Map<Long, String> planetNames = new HashMap<>();
    /**
     * Kind and palette chosen when a body is first generated, kept so later visits rebuild it the
     * same way.
     */
    public record BodyLayout(int kind, int palette) {}
    private final Map<Long, BodyLayout> bodyLayouts = new HashMap<>();

    /** The saved palette and kind for a generated body; never re-rolled. */
    public BodyLayout bodyLayout(long id) { return bodyLayouts.get(id); }

    /** Store a newly generated body's layout. The first layout is canonical. */
    public void rememberBodyLayout(long id, int kind, int palette) {
        // putIfAbsent returns null only for a new id, so a repeat call with a different kind or
        // palette leaves the first pair stored and skips m_77762_.
        if (bodyLayouts.putIfAbsent(id, new BodyLayout(kind, palette)) == null) m_77762_();
    }

    /** Returns the stored name for the id, or an empty string when none exists. */
    public String getPlanetName(long id) {
        return planetNames.getOrDefault(id, "");
    }

    /** Stores the cleaned name for an id; names that clean to empty are ignored. */
    public void setPlanetName(long id, String name) {
        String safe = PlanetNaming.clean(name);
        // put returns the previous name, so storing a name equal to the current one changes
        // nothing and does not call m_77762_.
        if (!safe.isEmpty() && !safe.equals(planetNames.put(id, safe))) m_77762_();
    }
    /**
     * Transaction ids already applied by completeBodyWish, saved so a repeated transaction is
     * ignored even after a reload.
     */
    private final Set<String> bodyWishReceipts = new HashSet<>();
    /**
     * Tick at which collected stars return; 0 means no respawn is pending, and load clamps
     * negative values to 0.
     */
    private long superDragonBallRespawnAt;
    private boolean dragonBallCooldownsDisabled;

    /**
     * Applies a body wish once per transaction id. It pushes the respawn time to at least 6000
     * ticks after startedAt without ever pulling it earlier. With startedAt 1000 and a pending
     * respawn at 9000, the time stays 9000. With startedAt -50 it becomes at least 6000.
     */
    public void completeBodyWish(String transaction, long startedAt) {
        if (!bodyWishReceipts.add(transaction)) return;
        if (dragonBallCooldownsDisabled) forceSuperDragonBallsReady();
        else superDragonBallRespawnAt = Math.max(superDragonBallRespawnAt, Math.max(0L, startedAt) + 6_000L);
        m_77762_();
    }

    /**
     * Whichever level is passed, the lookup runs through the same chain under DATA_NAME. load
     * rebuilds stored data and the no-argument constructor supplies fresh data, so all callers
     * share one instance.
     */
    public static DeepSpaceSavedData get(ServerLevel anyLevel) {
        ServerLevel overworld = anyLevel.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(
                DeepSpaceSavedData::load,
                DeepSpaceSavedData::new,
                DATA_NAME);
    }

    public static DeepSpaceSavedData load(CompoundTag tag) {
        DeepSpaceSavedData data = new DeepSpaceSavedData();
        // The stored receipts are restored so that completeBodyWish keeps refusing transactions
        // applied before the reload.
        ListTag receipts = tag.m_128437_("BodyWishReceipts", 8);
        for (int i = 0; i < receipts.size(); i++) data.bodyWishReceipts.add(receipts.m_128778_(i));
        ListTag layouts = tag.m_128437_("BodyLayouts", 10);
        for (int i = 0; i < layouts.size(); i++) {
            CompoundTag n = layouts.m_128728_(i);
            // Kind is clamped to 0..4, so a stored Kind of 9 loads as 4 and -3 as 0. The palette
            // is passed through PlanetSurfaceStyle.normalize with the raw, unclamped Kind.
            data.bodyLayouts.put(n.m_128454_("Id"),
                    new BodyLayout(Math.max(0, Math.min(4, n.m_128451_("Kind"))),
                    PlanetSurfaceStyle.normalize(n.m_128451_("Kind"), n.m_128451_("Palette"))));
        }
        ListTag names = tag.m_128437_("PlanetNames", 10);
        for (int i = 0; i < names.size(); i++) {
            CompoundTag n = names.m_128728_(i);
            // Names are cleaned again on load, and entries that clean to empty are dropped,
            // matching the rule in setPlanetName.
            String safe = PlanetNaming.clean(n.m_128461_("Name"));
            if (!safe.isEmpty()) data.planetNames.put(n.m_128454_("Id"), safe);
        }
        for (long id : tag.m_128467_("DestroyedPlanets")) {
            data.destroyedPlanets.add(id);
        }
        // CompletedDestructions must be read before DestructionClocks, because the clock loop
        // below checks this set.
        for (long id : tag.m_128467_("CompletedDestructions")) {
            data.completedDestructions.add(id);
        }
        ListTag destructions = tag.m_128437_("DestructionClocks", 10);
        for (int i = 0; i < destructions.size(); i++) {
            CompoundTag entry = destructions.m_128728_(i);
            // A clock whose destruction is already complete is not restored, so a finished planet
            // never gets its countdown back.
            if (!data.completedDestructions.contains(entry.m_128454_("Id"))) {
                data.destructionStartedAt.put(entry.m_128454_("Id"), entry.m_128454_("StartedAt"));
            }
        }
        for (long id : tag.m_128467_("GeneratedPlanetSurfaces")) {
            data.generatedPlanetSurfaces.add(id);
        }
        for (long id : tag.m_128467_("ExpandedPlanetSurfaces")) {
            data.expandedPlanetSurfaces.add(id);
        }
        for (long id : tag.m_128467_("SavedPlanets")) data.savedPlanets.add(id);
        for (long id : tag.m_128467_("GeneratedAsteroidSectors")) data.generatedAsteroidSectors.add(id);
        for (long id : tag.m_128467_("EnhancedAsteroidSectors")) data.enhancedAsteroidSectors.add(id);
        for (long id : tag.m_128467_("GeneratedStationSectors")) data.generatedStationSectors.add(id);
        for (long id : tag.m_128467_("DestroyedAsteroids")) data.destroyedAsteroids.add(id);
        for (long id : tag.m_128467_("ThemedPlanetSurfaces")) data.themedPlanetSurfaces.add(id);
        for (long id : tag.m_128467_("ConcreteMoonSurfaces")) data.concreteMoonSurfaces.add(id);
        for (int star : tag.m_128465_("CollectedSuperDragonBalls")) data.collectedSuperDragonBalls.add(star);
        // A negative stored respawn time loads as 0, meaning no respawn pending.
        data.superDragonBallRespawnAt = Math.max(0L, tag.m_128454_("SuperDragonBallRespawnAt"));
        data.dragonBallCooldownsDisabled = tag.m_128471_("DragonBallCooldownsDisabled");
        ListTag records = tag.m_128437_("PlanetRecords", 10);
        for (int i = 0; i < records.size(); i++) {
            CompoundTag recordTag = records.m_128728_(i);
            long id = recordTag.m_128454_("Id");
            data.planetRecords.put(id, new PlanetRecord(
                    recordTag.m_128451_("Status"),
                    recordTag.m_128461_("Owner"),
                    recordTag.m_128461_("OwnerUuid"),
                    recordTag.m_128441_("DefenderPower") ? recordTag.m_128459_("DefenderPower") : 0.0D,
                    recordTag.m_128451_("Stage"),
                    recordTag.m_128451_("MinionTarget"),
                    recordTag.m_128451_("MinionKills")));
        }
        // Saved planets without a record get a default one.
        for (long id : data.savedPlanets) {
            // The default is status 1, empty owner, power 0, stage 2 and no minion progress, the
            // same record markPlanetSaved creates. putIfAbsent keeps any record read above.
            data.planetRecords.putIfAbsent(id, new PlanetRecord(1, "", "", 0D, 2, 0, 0));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag receipts = new ListTag();
        bodyWishReceipts.forEach(tx -> receipts.add(StringTag.m_129297_(tx)));
        tag.m_128365_("BodyWishReceipts", receipts);
        ListTag layouts = new ListTag();
        bodyLayouts.forEach((id, l) -> {
            CompoundTag n = new CompoundTag();
            n.m_128356_("Id", id); n.m_128405_("Kind", l.kind()); n.m_128405_("Palette", l.palette());
            layouts.add(n);
        });
        tag.m_128365_("BodyLayouts", layouts);
        ListTag names = new ListTag();
        planetNames.forEach((id, name) -> {
            CompoundTag n = new CompoundTag();
            n.m_128356_("Id", id); n.m_128359_("Name", name); names.add(n);
        });
        tag.m_128365_("PlanetNames", names);
        tag.m_128388_("DestroyedPlanets", destroyedPlanets.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("CompletedDestructions", completedDestructions.stream().mapToLong(Long::longValue).toArray());
        ListTag clocks = new ListTag();
        // Only running destructions have clocks, because completeDestruction and restorePlanet
        // remove entries from this map.
        destructionStartedAt.forEach((id, time) -> {
            CompoundTag clock = new CompoundTag();
            clock.m_128356_("Id", id);
            clock.m_128356_("StartedAt", time);
            clocks.add(clock);
        });
        tag.m_128365_("DestructionClocks", clocks);
        tag.m_128388_("GeneratedPlanetSurfaces", generatedPlanetSurfaces.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("ExpandedPlanetSurfaces", expandedPlanetSurfaces.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("SavedPlanets", savedPlanets.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("GeneratedAsteroidSectors", generatedAsteroidSectors.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("EnhancedAsteroidSectors", enhancedAsteroidSectors.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("GeneratedStationSectors", generatedStationSectors.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("DestroyedAsteroids", destroyedAsteroids.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("ThemedPlanetSurfaces", themedPlanetSurfaces.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("ConcreteMoonSurfaces", concreteMoonSurfaces.stream().mapToLong(Long::longValue).toArray());
        tag.m_128385_("CollectedSuperDragonBalls", collectedSuperDragonBalls.stream().mapToInt(Integer::intValue).toArray());
        tag.m_128356_("SuperDragonBallRespawnAt", superDragonBallRespawnAt);
        tag.m_128379_("DragonBallCooldownsDisabled", dragonBallCooldownsDisabled);
        ListTag records = new ListTag();
        for (Map.Entry<Long, PlanetRecord> entry : planetRecords.entrySet()) {
            CompoundTag recordTag = new CompoundTag();
            recordTag.m_128356_("Id", entry.getKey());
            recordTag.m_128405_("Status", entry.getValue().status());
            recordTag.m_128359_("Owner", entry.getValue().owner());
            recordTag.m_128359_("OwnerUuid", entry.getValue().ownerUuid());
            // DefenderPower is always written, so the missing-key fallback in load only applies to
            // data saved without this key.
            recordTag.m_128347_("DefenderPower", entry.getValue().defenderPower());
            recordTag.m_128405_("Stage", entry.getValue().stage());
            recordTag.m_128405_("MinionTarget", entry.getValue().minionTarget());
            recordTag.m_128405_("MinionKills", entry.getValue().minionKills());
            records.add(recordTag);
        }
        tag.m_128365_("PlanetRecords", records);
        return tag;
    }

    public boolean isPlanetDestroyed(long id) {
        return destroyedPlanets.contains(id);
    }

    public boolean isDestructionComplete(long id) {
        return completedDestructions.contains(id);
    }

    /**
     * Records the first time a planet's destruction starts and returns the stored start time.
     * A later call keeps the original start instead of extending it.
     */
    public long destructionStart(long id, long fallback) {
        // The first call stores fallback as the start and later calls return that stored value.
        // Calls with fallback 500 and then 900 both return 500.
        if (destructionStartedAt.putIfAbsent(id, fallback) == null) m_77762_();
        return destructionStartedAt.get(id);
    }

    /** Marks the destruction as complete and drops its countdown; false if it was already complete. */
    public boolean completeDestruction(long id) {
        // Set.add returns false for an id already complete, so a repeat call changes nothing and
        // skips m_77762_.
        if (!completedDestructions.add(id)) return false;
        destructionStartedAt.remove(id);
        m_77762_();
        return true;
    }

    public boolean isSurfaceGenerated(long id) {
        return generatedPlanetSurfaces.contains(id);
    }

    public boolean isSurfaceExpanded(long id) {
        return expandedPlanetSurfaces.contains(id);
    }

    public boolean isPlanetSaved(long id) {
        return savedPlanets.contains(id);
    }

    public boolean isSuperDragonBallCollected(int star) {
        return collectedSuperDragonBalls.contains(star);
    }

    public boolean areDragonBallCooldownsDisabled() {
        return dragonBallCooldownsDisabled;
    }

    public boolean isAsteroidSectorGenerated(long id) {
        return generatedAsteroidSectors.contains(id);
    }

    public boolean isAsteroidSectorEnhanced(long id) {
        return enhancedAsteroidSectors.contains(id);
    }

    public boolean isStationSectorGenerated(long id) {
        return generatedStationSectors.contains(id);
    }

    public boolean isAsteroidDestroyed(long id) {
        return destroyedAsteroids.contains(id);
    }

    public boolean isSurfaceThemed(long id) {
        return themedPlanetSurfaces.contains(id);
    }

    public boolean isMoonSurfaceConcrete(long id) {
        return concreteMoonSurfaces.contains(id);
    }

    public int getPlanetStatus(long id) {
        PlanetRecord record = planetRecords.get(id);
        // Missing records read as status 0. markPlanetSaved and recordPlanetMinionKill treat
        // status 0 as an untouched planet.
        return record == null ? 0 : record.status();
    }

    public String getPlanetOwner(long id) {
        PlanetRecord record = planetRecords.get(id);
        return record == null ? "" : record.owner();
    }

    public String getPlanetOwnerUuid(long id) {
        PlanetRecord record = planetRecords.get(id);
        return record == null ? "" : record.ownerUuid();
    }

    public double getPlanetDefenderPower(long id) {
        PlanetRecord record = planetRecords.get(id);
        return record == null ? 0D : record.defenderPower();
    }

    public int getPlanetMinionKills(long id) {
        PlanetRecord r = planetRecords.get(id);
        return r == null ? 0 : r.minionKills();
    }

    public int getPlanetMinionTarget(long id) {
        PlanetRecord r = planetRecords.get(id);
        return r == null ? 0 : r.minionTarget();
    }

    public int getPlanetStage(long id) {
        PlanetRecord record = planetRecords.get(id);
        return record == null ? 0 : record.stage();
    }

    public void markPlanetDestroyed(long id) {
        // m_77762_ is called only when the id is new to the set.
        if (destroyedPlanets.add(id)) m_77762_();
    }

    public void markMoonDestroyed() {
        // The moon shares the destroyed-planets set, so isPlanetDestroyed with
        // DeepSpaceTravel.HOME_MOON_ID reports it.
        if (destroyedPlanets.add(DeepSpaceTravel.HOME_MOON_ID)) m_77762_();
    }

    /** Clears the destruction markers for a planet. Existing planet records are kept. */
    public boolean restorePlanet(long id) {
        // Completion and clock are cleared only when the id was in destroyedPlanets. A planet
        // missing from that set keeps both markers and the method returns false.
        boolean restored = destroyedPlanets.remove(id);
        if (restored) {
            completedDestructions.remove(id);
            destructionStartedAt.remove(id);
            m_77762_();
        }
        return restored;
    }

    public void markSurfaceGenerated(long id) {
        if (generatedPlanetSurfaces.add(id)) m_77762_();
    }

    public void markSurfaceExpanded(long id) {
        if (expandedPlanetSurfaces.add(id)) m_77762_();
    }

    /** Marks a planet saved and gives it a default record when it has none or status 0. */
    public boolean markPlanetSaved(long id) {
        // The result is true when the id is newly saved or its record was replaced. An
        // already-saved planet with status 0 or no record still returns true and gets the default
        // record.
        boolean added = savedPlanets.add(id);
        PlanetRecord current = planetRecords.get(id);
        if (current == null || current.status() == 0) {
            planetRecords.put(id, new PlanetRecord(1, "", "", 0D, 2, 0, 0));
            added = true;
        }
        if (added) m_77762_();
        return added;
    }

    /** Sets the stage of a planet, keeping the rest of its record. */
    public boolean setPlanetStage(long id, int stage) {
        // A missing id is treated as an all-zero record. Setting stage 0 on it returns false
        // without creating an entry, while any other stage creates a record with status 0.
        PlanetRecord current = planetRecords.getOrDefault(id, new PlanetRecord(0, "", "", 0D, 0, 0, 0));
        if (current.stage() == stage) return false;
        planetRecords.put(id, new PlanetRecord(current.status(), current.owner(), current.ownerUuid(),
                current.defenderPower(), stage, current.minionTarget(), current.minionKills()));
        m_77762_();
        return true;
    }

    /** Sets the minion target of a fresh encounter once; records already in progress are left alone. */
    public void initializePlanetEncounter(long id, int minionTarget) {
        // Negative targets become 0 and are ignored, so a target of -3 or 0 leaves the record
        // untouched.
        int safeTarget = Math.max(0, minionTarget);
        if (safeTarget == 0) return;
        PlanetRecord current = planetRecords.getOrDefault(id, new PlanetRecord(0, "", "", 0D, 0, 0, 0));
        // Only a record with status 0, stage 0 and no target yet is set. A second call with a
        // different target leaves the first target in place.
        if (current.status() != 0 || current.stage() != 0 || current.minionTarget() > 0) return;
        planetRecords.put(id, new PlanetRecord(current.status(), current.owner(), current.ownerUuid(),
                current.defenderPower(), current.stage(), safeTarget, current.minionKills()));
        m_77762_();
    }

    public boolean recordPlanetMinionKill(long id, int fallbackTarget) {
        // A missing id is treated as all zeros, so the first kill on an unseen planet creates its
        // record.
        PlanetRecord current = planetRecords.getOrDefault(id, new PlanetRecord(0, "", "", 0D, 0, 0, 0));
        // Kills count only while the encounter is untouched in status and stage; any other state
        // returns false without writing.
        if (current.status() != 0 || current.stage() != 0) return false;
        // The stored target wins; otherwise fallbackTarget is used, raised to at least 1. With no
        // stored target and fallback 0, a single kill completes the encounter.
        int target = current.minionTarget() > 0 ? current.minionTarget() : Math.max(1, fallbackTarget);
        // Kills are capped at the target. With target 5 and 4 kills, the next call stores 5 and
        // returns true, and later calls keep 5 and keep returning true.
        int kills = Math.min(target, current.minionKills() + 1);
        planetRecords.put(id, new PlanetRecord(current.status(), current.owner(), current.ownerUuid(),
                current.defenderPower(), current.stage(), target, kills));
        m_77762_();
        return kills >= target;
    }

    public boolean setPlanetStatus(long id, int status, String owner) {
        return setPlanetStatus(id, status, owner, "", 0D);
    }

    public boolean setPlanetStatus(long id, int status, String owner, String ownerUuid, double defenderPower) {
        // Replaces the whole record: null owner and ownerUuid become empty, negative power becomes
        // 0, and stage is forced to 2 with minion progress cleared.
        PlanetRecord next = new PlanetRecord(status, owner == null ? "" : owner,
                ownerUuid == null ? "" : ownerUuid, Math.max(0D, defenderPower), 2, 0, 0);
        PlanetRecord current = planetRecords.put(id, next);
        // Any nonzero status also marks the planet saved, before the equality check, so this
        // happens even when the call returns false.
        if (status != 0) savedPlanets.add(id);
        // Records compare all seven fields, so writing an identical record returns false and skips
        // m_77762_.
        if (next.equals(current)) return false;
        m_77762_();
        return true;
    }

    public boolean resetPlanetEncounter(long id) {
        // Both the record and the saved marker go, leaving the planet as if its encounter never
        // began. Destruction markers are not touched.
        boolean changed = planetRecords.remove(id) != null;
        changed |= savedPlanets.remove(id);
        if (changed) m_77762_();
        return changed;
    }

    public void markSuperDragonBallCollected(int star) {
        if (collectedSuperDragonBalls.add(star)) m_77762_();
    }

    /** Starts the 6000-tick respawn countdown, or makes the balls ready at once when cooldowns are off. */
    public void startSuperDragonBallRespawn(long now) {
        if (dragonBallCooldownsDisabled) {
            forceSuperDragonBallsReady();
            return;
        }
        // Unlike completeBodyWish, this overwrites any pending time. With now 1000 the respawn is
        // set to 7000 even if 9000 was pending, and a negative now counts as 0.
        superDragonBallRespawnAt = Math.max(0L, now) + 6_000L;
        m_77762_();
    }

    /** Returns true when a pending respawn was completed and all stars were restored. */
    public boolean refreshSuperDragonBalls(long now) {
        if (dragonBallCooldownsDisabled) {
            // With cooldowns off, the result is true only if a respawn time was still pending,
            // which then gets cleared.
            if (superDragonBallRespawnAt == 0L) return false;
            forceSuperDragonBallsReady();
            return true;
        }
        // With cooldowns on, a respawn at 7000 is not due at tick 6999 and completes at tick 7000.
        if (superDragonBallRespawnAt <= 0L || now < superDragonBallRespawnAt) return false;
        forceSuperDragonBallsReady();
        return true;
    }

    public long superDragonBallRespawnRemaining(long now) {
        if (dragonBallCooldownsDisabled) return 0L;
        // With the respawn at 7000 and now 6500, the remaining time is 500. Once a respawn
        // completes the stored time is 0, so the remaining time is 0.
        return Math.max(0L, superDragonBallRespawnAt - Math.max(0L, now));
    }

    /** Clears all collected stars and any pending respawn. */
    public void forceSuperDragonBallsReady() {
        collectedSuperDragonBalls.clear();
        superDragonBallRespawnAt = 0L;
        m_77762_();
    }

    public void setDragonBallCooldownsDisabled(boolean disabled) {
        dragonBallCooldownsDisabled = disabled;
        // Turning cooldowns off completes a pending respawn at once. Turning them on changes only
        // the flag, and m_77762_ is called either way.
        if (disabled && superDragonBallRespawnAt > 0L) {
            collectedSuperDragonBalls.clear();
            superDragonBallRespawnAt = 0L;
        }
        m_77762_();
    }

    public boolean markAsteroidSectorGenerated(long id) {
        boolean added = generatedAsteroidSectors.add(id);
        if (added) m_77762_();
        return added;
    }

    public boolean markAsteroidSectorEnhanced(long id) {
        boolean added = enhancedAsteroidSectors.add(id);
        if (added) m_77762_();
        return added;
    }

    public void markSurfaceThemed(long id) {
        if (themedPlanetSurfaces.add(id)) m_77762_();
    }

    public void markMoonSurfaceConcrete(long id) {
        if (concreteMoonSurfaces.add(id)) m_77762_();
    }

    public void markStationSectorGenerated(long id) {
        if (generatedStationSectors.add(id)) m_77762_();
    }

    public void markAsteroidDestroyed(long id) {
        // Id 0 is never recorded, so isAsteroidDestroyed(0) stays false.
        if (id != 0L && destroyedAsteroids.add(id)) m_77762_();
    }

    /** True only when stars 1 through 7 are all collected. */
    public boolean hasAllSuperDragonBalls() {
        // Only stars 1 to 7 are checked, so other star numbers in the set do not count toward a
        // full collection.
        for (int star = 1; star <= 7; star++) {
            if (!collectedSuperDragonBalls.contains(star)) return false;
        }
        return true;
    }

    /**
     * Value record that is rebuilt on every change. Its generated equals lets setPlanetStatus
     * detect writes that change nothing.
     */
    private record PlanetRecord(int status, String owner, String ownerUuid, double defenderPower, int stage,
                                int minionTarget, int minionKills) {}
}
