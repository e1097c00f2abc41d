// Stand-in for the host mod's target relations: party members and allies are friendly, monsters hostile, the rest neutral
package com.dragonminez.common.combat.logic.player;

import com.dragonminez.common.quest.PartyManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

public class TargetHelper {
    public enum Relation {
        FRIENDLY, NEUTRAL, HOSTILE
    }

    public static Relation getRelation(Player attacker, LivingEntity target) {
        if (attacker instanceof ServerPlayer player && target instanceof ServerPlayer other && PartyManager.areInSameParty(player, other)) {
            return Relation.FRIENDLY;
        }
        if (attacker.m_7307_(target)) return Relation.FRIENDLY;
        return target instanceof Enemy ? Relation.HOSTILE : Relation.NEUTRAL;
    }

    public static void onSuccessfulAttack(ServerPlayer attacker, LivingEntity target, Relation relation) {
        if (relation == Relation.HOSTILE) attacker.m_21335_(target);
    }
}
