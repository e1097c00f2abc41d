// Stand-in for the host mod's world boss fight: the boss, its participants (each with lives, knocked out when out of them) and revive progress, the audience in range that sees its boss bar, and whether it ended
package com.dragonminez.server.world.worldboss;

import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

public class WorldBossSession {
    private static final int LIVES = 3;

    private final String bossKey;
    private final long startTick;
    private final Map<UUID, Object> participants = new LinkedHashMap<>();
    private final Map<UUID, Integer> reviveProgress = new LinkedHashMap<>();
    private final ServerBossEvent bossBar = new ServerBossEvent(Component.m_237113_(""), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    private int scaledMembers;
    private UUID bossId;
    private boolean ended;

    public WorldBossSession(String bossKey, long startTick) {
        this.bossKey = bossKey;
        this.startTick = startTick;
    }

    public boolean hasParticipant(UUID player) {
        return this.participants.containsKey(player);
    }

    public boolean isEnded() {
        return this.ended;
    }

    public void attachBoss(WorldBossEntity boss) {
        this.bossId = boss.m_20148_();
        this.bossBar.m_6456_(boss.m_5446_());
    }

    public void join(ServerLevel level, ServerPlayer player, GeneralServerConfig.WorldBossConfig config) {
        if (this.ended || this.participants.containsKey(player.m_20148_())) return;
        this.participants.put(player.m_20148_(), new Participant(player.m_20148_(), player.m_36316_().getName(), LIVES));
        this.scaledMembers = Math.max(this.scaledMembers, this.participants.size());
        player.m_213846_(Component.m_237113_("You joined the fight against " + this.bossBar.m_18861_().getString() + "."));
    }

    /** Everyone in the contribution range of the boss sees its bar. */
    private void refreshAudience(ServerLevel level, WorldBossEntity boss, GeneralServerConfig.WorldBossConfig config) {
        double range = config.getContributionRange();
        List<ServerPlayer> audience = level.m_6907_().stream().filter(player -> player.m_20280_(boss) <= range * range).toList();
        for (ServerPlayer player : List.copyOf(this.bossBar.m_8324_())) if (!audience.contains(player)) this.bossBar.m_6539_(player);
        for (ServerPlayer player : audience) this.bossBar.m_6543_(player);
    }

    /** A participant who died loses a life; one out of lives is knocked out of the fight. */
    public void tick(ServerLevel level, WorldBossEntity boss) {
        if (this.ended) return;
        refreshAudience(level, boss, new GeneralServerConfig.WorldBossConfig());
        this.bossBar.m_142711_(boss.m_21223_() / Math.max(1.0F, boss.m_21233_()));
        for (Object value : this.participants.values()) {
            Participant participant = (Participant) value;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(participant.id);
            boolean down = player != null && !player.m_6084_();
            if (down && !this.reviveProgress.containsKey(participant.id) && !participant.knockedOut) {
                participant.livesLeft--;
                participant.knockedOut = participant.livesLeft <= 0;
                this.reviveProgress.put(participant.id, 0);
            } else if (!down) {
                this.reviveProgress.remove(participant.id);
            }
        }
    }

    public void endSession(ServerLevel level) {
        this.ended = true;
        this.bossBar.m_7706_();
    }

    public String bossKey() {
        return this.bossKey;
    }

    public UUID bossId() {
        return this.bossId;
    }

    public long startTick() {
        return this.startTick;
    }

    static class Participant {
        private final UUID id;
        private final String name;
        private int livesLeft;
        private boolean knockedOut;

        Participant(UUID id, String name, int livesLeft) {
            this.id = id;
            this.name = name;
            this.livesLeft = livesLeft;
        }
    }
}
