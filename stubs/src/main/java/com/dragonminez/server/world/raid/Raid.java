// Stand-in for the host mod's raid: its type, arena dimension and centre, participants, difficulty, current wave and finished state, saved to NBT;
// each server tick it spawns its type's waves (the boss last), keeps its boss bar, is won when the last wave is down and fails when no participant is left alive in its level
package com.dragonminez.server.world.raid;

import com.dragonminez.common.config.RaidDefinition;
import com.dragonminez.common.quest.Difficulty;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Raid {
    private final UUID raidId;
    private final String typeId;
    private final ResourceKey<Level> dimension;
    private final BlockPos center;
    private final Set<UUID> participants;
    private final Difficulty difficulty;
    private int currentWave;
    private boolean finished;
    /** The current wave's mobs, and the escorts that a dormant mob of the wave waits for. */
    private final Set<UUID> currentWaveMobs = new LinkedHashSet<>();
    private final Set<UUID> currentWaveEscort = new LinkedHashSet<>();
    private int currentWaveSize;
    private int waveDelay;
    private ServerBossEvent bossEvent;

    public Raid(UUID raidId, String typeId, ResourceKey<Level> dimension, BlockPos center, Set<UUID> participants, Difficulty difficulty) {
        this.raidId = raidId;
        this.typeId = typeId;
        this.dimension = dimension;
        this.center = center;
        this.participants = participants;
        this.difficulty = difficulty;
        this.bossEvent = new ServerBossEvent(Component.m_237113_(typeId), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    }

    public UUID getRaidId() {
        return this.raidId;
    }

    public String getTypeId() {
        return this.typeId;
    }

    public ResourceKey<Level> getDimension() {
        return this.dimension;
    }

    public BlockPos getCenter() {
        return this.center;
    }

    public Set<UUID> getParticipants() {
        return this.participants;
    }

    public boolean hasParticipant(UUID player) {
        return this.participants.contains(player);
    }

    public void removeParticipant(UUID player) {
        this.participants.remove(player);
    }

    public int getCurrentWave() {
        return this.currentWave;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void tick(ServerLevel level) {
        if (this.finished) return;
        RaidType type = RaidTypes.get(this.typeId);
        if (type == null) {
            cancel(level);
            return;
        }
        List<ServerPlayer> present = new ArrayList<>();
        for (UUID id : this.participants) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player != null && player.m_9236_() == level && player.m_6084_()) present.add(player);
        }
        if (present.isEmpty()) {
            fail(level);
            return;
        }
        this.currentWaveMobs.removeIf(id -> !alive(level, id));
        this.currentWaveEscort.removeIf(id -> !alive(level, id));
        if (this.currentWaveEscort.isEmpty()) {
            for (UUID id : this.currentWaveMobs) if (level.m_8791_(id) instanceof Mob mob) mob.m_21557_(false);
        }
        if (this.currentWaveMobs.isEmpty() && this.currentWaveEscort.isEmpty()) {
            if (this.currentWave >= type.waveCount()) {
                win(level, present);
                return;
            }
            if (this.waveDelay > 0) this.waveDelay--;
            else spawnWave(level, type.wave(this.currentWave++), present.get(0));
        }
        for (ServerPlayer player : List.copyOf(this.bossEvent.m_8324_())) if (!present.contains(player)) this.bossEvent.m_6539_(player);
        for (ServerPlayer player : present) this.bossEvent.m_6543_(player);
        updateBossBar(type, this.currentWaveMobs.size() + this.currentWaveEscort.size());
    }

    private static boolean alive(ServerLevel level, UUID id) {
        return level.m_8791_(id) instanceof LivingEntity living && living.m_6084_();
    }

    /** A wave with a dormant spawn has the wave's other mobs as its escort; the dormant ones wake when the escort is dead. */
    private void spawnWave(ServerLevel level, RaidDefinition.Wave wave, LivingEntity focus) {
        boolean escorted = wave.getSpawns().stream().anyMatch(RaidDefinition.Spawn::isDormantUntilEscortDead);
        for (RaidDefinition.Spawn spawn : wave.getSpawns()) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(spawn.getEntityId()));
            for (int count = 0; type != null && count < spawn.countOr(1); count++) {
                Mob mob = spawnOne(level, type, spawn, level.m_213780_(), focus);
                if (mob == null) continue;
                if (escorted && !spawn.isDormantUntilEscortDead()) this.currentWaveEscort.add(mob.m_20148_());
                else this.currentWaveMobs.add(mob.m_20148_());
                if (escorted && spawn.isDormantUntilEscortDead()) mob.m_21557_(true);
            }
        }
        this.currentWaveSize = this.currentWaveMobs.size() + this.currentWaveEscort.size();
        this.waveDelay = type().definition().getInterWaveDelaySeconds() * 20;
        RaidSavedData.get(level.m_7654_()).m_77762_();
    }

    private RaidType type() {
        return RaidTypes.get(this.typeId);
    }

    /** One mob of a spawn, placed around the centre, tagged with this raid and set on the focus. */
    private Mob spawnOne(ServerLevel level, EntityType<?> type, RaidDefinition.Spawn spawn, RandomSource random, LivingEntity focus) {
        if (!(type.m_20615_(level) instanceof Mob mob)) return null;
        mob.m_7678_(this.center.m_123341_() + 0.5D + random.m_188503_(9) - 4, this.center.m_123342_(),
                this.center.m_123343_() + 0.5D + random.m_188503_(9) - 4, random.m_188501_() * 360.0F, 0.0F);
        mob.getPersistentData().m_128359_("dmz_raid_id", this.raidId.toString());
        mob.m_21530_();
        if (focus != null) mob.m_6710_(focus);
        level.m_7967_(mob);
        return mob;
    }

    private void updateBossBar(RaidType type, int aliveMobs) {
        this.bossEvent.m_6456_(Component.m_237113_(type.definition().getDisplayName() + " - Wave " + this.currentWave + "/" + type.waveCount()));
        this.bossEvent.m_142711_(this.currentWaveSize == 0 ? 0.0F : (float) aliveMobs / this.currentWaveSize);
    }

    private void win(ServerLevel level, List<ServerPlayer> winners) {
        RaidType type = type();
        List<Component> messages = RaidReward.grant(level, winners, type == null ? null : type.definition().getRewards());
        for (ServerPlayer winner : winners) {
            winner.m_213846_(Component.m_237113_("The raid is won!"));
            messages.forEach(winner::m_213846_);
        }
        end(level);
    }

    public void fail(ServerLevel level) {
        for (UUID id : this.participants) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player != null) player.m_213846_(Component.m_237113_("The raid has failed."));
        }
        for (UUID id : this.currentWaveMobs) discard(level, id);
        for (UUID id : this.currentWaveEscort) discard(level, id);
        end(level);
    }

    private static void discard(ServerLevel level, UUID id) {
        Entity entity = level.m_8791_(id);
        if (entity != null) entity.m_146870_();
    }

    public void cancel(ServerLevel level) {
        end(level);
    }

    private void end(ServerLevel level) {
        this.finished = true;
        this.bossEvent.m_7706_();
        RaidSavedData.get(level.m_7654_()).m_77762_();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", this.raidId);
        tag.m_128359_("Type", this.typeId);
        tag.m_128359_("Dimension", this.dimension.m_135782_().toString());
        tag.m_128405_("X", this.center.m_123341_());
        tag.m_128405_("Y", this.center.m_123342_());
        tag.m_128405_("Z", this.center.m_123343_());
        ListTag list = new ListTag();
        for (UUID participant : this.participants) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", participant);
            list.add(row);
        }
        tag.m_128365_("Participants", list);
        tag.m_128359_("Difficulty", this.difficulty.name());
        tag.m_128405_("Wave", this.currentWave);
        tag.m_128379_("Finished", this.finished);
        tag.m_128359_("WaveMobs", join(this.currentWaveMobs));
        tag.m_128359_("WaveEscort", join(this.currentWaveEscort));
        tag.m_128405_("WaveSize", this.currentWaveSize);
        return tag;
    }

    public static Raid load(CompoundTag tag) {
        Set<UUID> participants = new LinkedHashSet<>();
        ListTag list = tag.m_128437_("Participants", 10);
        for (int index = 0; index < list.size(); index++) participants.add(list.m_128728_(index).m_128342_("Id"));
        ResourceKey<Level> dimension = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                ResourceLocation.parse(tag.m_128461_("Dimension")));
        Raid raid = new Raid(tag.m_128342_("Id"), tag.m_128461_("Type"), dimension,
                new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z")), participants,
                Difficulty.fromName(tag.m_128461_("Difficulty")));
        raid.currentWave = tag.m_128451_("Wave");
        raid.finished = tag.m_128471_("Finished");
        split(tag.m_128461_("WaveMobs"), raid.currentWaveMobs);
        split(tag.m_128461_("WaveEscort"), raid.currentWaveEscort);
        raid.currentWaveSize = tag.m_128451_("WaveSize");
        return raid;
    }

    private static String join(Set<UUID> ids) {
        return String.join(",", ids.stream().map(UUID::toString).toList());
    }

    private static void split(String joined, Set<UUID> into) {
        for (String id : joined.split(",")) if (!id.isEmpty()) into.add(UUID.fromString(id));
    }
}
