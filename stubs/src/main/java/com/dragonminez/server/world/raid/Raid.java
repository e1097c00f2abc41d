// Stand-in for the host mod's raid: its type, arena dimension and centre, participants, difficulty, current wave and finished state, saved to NBT
package com.dragonminez.server.world.raid;

import com.dragonminez.common.quest.Difficulty;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class Raid {
    private final UUID raidId;
    private final String typeId;
    private final ResourceKey<Level> dimension;
    private final BlockPos center;
    private final Set<UUID> participants;
    private final Difficulty difficulty;
    private int currentWave;
    private boolean finished;

    public Raid(UUID raidId, String typeId, ResourceKey<Level> dimension, BlockPos center, Set<UUID> participants, Difficulty difficulty) {
        this.raidId = raidId;
        this.typeId = typeId;
        this.dimension = dimension;
        this.center = center;
        this.participants = participants;
        this.difficulty = difficulty;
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

    public void cancel(ServerLevel level) {
        this.finished = true;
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
        return raid;
    }
}
