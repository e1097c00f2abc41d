// Stand-in for the host mod's events: posted on the Forge event bus with the data their handlers read
package com.dragonminez.common.events;

import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.KiAttackData;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class DMZEvent extends Event {
    public static class CharacterCreatedEvent extends DMZEvent {
        private final ServerPlayer player;
        private final StatsData statsData;

        public CharacterCreatedEvent(ServerPlayer player, StatsData statsData) {
            this.player = player;
            this.statsData = statsData;
        }

        public ServerPlayer getPlayer() {
            return this.player;
        }

        public StatsData getStatsData() {
            return this.statsData;
        }
    }

    public static class DamageDealtEvent extends DMZEvent {
        private final LivingEntity attacker;
        private final LivingEntity victim;
        private final double amount;
        private final boolean blocked;
        private final boolean parried;

        public DamageDealtEvent(LivingEntity attacker, LivingEntity victim, double amount, boolean blocked, boolean parried) {
            this.attacker = attacker;
            this.victim = victim;
            this.amount = amount;
            this.blocked = blocked;
            this.parried = parried;
        }

        public LivingEntity getAttacker() {
            return this.attacker;
        }

        public LivingEntity getVictim() {
            return this.victim;
        }

        public double getAmount() {
            return this.amount;
        }

        public boolean isBlocked() {
            return this.blocked;
        }

        public boolean isParried() {
            return this.parried;
        }
    }

    @Cancelable
    public static class DamageModifyEvent extends DMZEvent {
        private final LivingEntity attacker;
        private final LivingEntity victim;
        private double amount;
        private double defensePenetration;

        public DamageModifyEvent(LivingEntity attacker, LivingEntity victim, double amount) {
            this.attacker = attacker;
            this.victim = victim;
            this.amount = amount;
        }

        public LivingEntity getAttacker() {
            return this.attacker;
        }

        public LivingEntity getVictim() {
            return this.victim;
        }

        public double getAmount() {
            return this.amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public void setDefensePenetration(double defensePenetration) {
            this.defensePenetration = defensePenetration;
        }
    }

    @Cancelable
    public static class FusionEvent extends DMZEvent {
        public enum FusionType {
            METAMORU, POTHALA
        }

        private final ServerPlayer initiator;
        private final Player target;
        private final FusionType type;

        public FusionEvent(ServerPlayer initiator, Player target, FusionType type) {
            this.initiator = initiator;
            this.target = target;
            this.type = type;
        }

        public ServerPlayer getInitiator() {
            return this.initiator;
        }

        public Player getTarget() {
            return this.target;
        }

        public FusionType getType() {
            return this.type;
        }
    }

    public static class KiAttackFireEvent extends DMZEvent {
        private final Player player;
        private final KiAttackData kiAttack;
        private final float chargeMultiplier;

        public KiAttackFireEvent(Player player, KiAttackData kiAttack, float chargeMultiplier) {
            this.player = player;
            this.kiAttack = kiAttack;
            this.chargeMultiplier = chargeMultiplier;
        }

        public Player getPlayer() {
            return this.player;
        }

        public KiAttackData getKiAttack() {
            return this.kiAttack;
        }

        public float getChargeMultiplier() {
            return this.chargeMultiplier;
        }
    }

    public static class QuestCompletedEvent extends DMZEvent {
        private final ServerPlayer player;
        private final String questKey;
        private final List<ServerPlayer> partyMembers;

        public QuestCompletedEvent(ServerPlayer player, String questKey, List<ServerPlayer> partyMembers) {
            this.player = player;
            this.questKey = questKey;
            this.partyMembers = partyMembers;
        }

        public ServerPlayer getPlayer() {
            return this.player;
        }

        public String getQuestKey() {
            return this.questKey;
        }

        public List<ServerPlayer> getPartyMembers() {
            return this.partyMembers;
        }
    }

    @Cancelable
    public static class QuestStartEvent extends DMZEvent {
        private final ServerPlayer player;
        private final Saga saga;
        private final String questKey;

        public QuestStartEvent(ServerPlayer player, Saga saga, String questKey) {
            this.player = player;
            this.saga = saga;
            this.questKey = questKey;
        }

        public ServerPlayer getPlayer() {
            return this.player;
        }

        public Saga getSaga() {
            return this.saga;
        }

        public String getQuestKey() {
            return this.questKey;
        }
    }

    public static class TPGainEvent extends DMZEvent {
        private final Player player;
        private int tpGain;

        public TPGainEvent(Player player, int tpGain) {
            this.player = player;
            this.tpGain = tpGain;
        }

        public Player getPlayer() {
            return this.player;
        }

        public int getTpGain() {
            return this.tpGain;
        }

        public void setTpGain(int tpGain) {
            this.tpGain = tpGain;
        }
    }
}
