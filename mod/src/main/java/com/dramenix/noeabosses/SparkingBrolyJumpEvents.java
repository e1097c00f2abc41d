/*
 * Links this mod to the Sparking add-on's Broly field by reading that add-on's map of jumping
 * players through reflection. The map is used to stop the chapter's quest Broly from despawning
 * while its owner, or a same-party scene owner, is mid-jump, and to test whether a victim's jump
 * origin lies near an impact point. NativeJumps resolves the map once, on first use, and falls
 * back to an empty map so every check fails quietly when the add-on state cannot be read.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestParty;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SparkingBrolyJumpEvents {
    static final String CHAPTER = "dmzsparking_s6_broly:5";

    private static final String SCENE_OWNER_TAG = "dmzsparking.sceneOwner";
    private static final ResourceLocation FIELD = ResourceLocation.fromNamespaceAndPath("dmzsparking", "broly_field");
    private static final ResourceLocation BROLY = ResourceLocation.fromNamespaceAndPath("dmzsparking", "saga_super_broly_lssj");

    /** True when the director is jumping in the Broly field and the victim's jump origin is within range of the impact. */
    static boolean wasNearJumpOrigin(ServerLevel level, ServerPlayer director,
                                     ServerPlayer victim, Vec3 impact, double maxDistanceSq) {
        // The director only needs an entry in the jump map, while the victim's entry must be a
        // Vec3 origin. The distance is compared squared, so a radius of 8 blocks means passing 64.
        return FIELD.equals(level.m_46472_().m_135782_())
                && director.m_284548_() == level
                && NativeJumps.PLAYERS.containsKey(director.m_20148_())
                && NativeJumps.PLAYERS.get(victim.m_20148_()) instanceof Vec3 jumpOrigin
                && jumpOrigin.m_82557_(impact) <= maxDistanceSq;
    }

    private SparkingBrolyJumpEvents() {
    }

    /**
     * Keeps the quest Broly from despawning while its quest owner, or the owner's party scene owner,
     * is in the middle of a Sparking jump.
     */
    @SubscribeEvent
    public static void keepQuestBossDuringJumps(MobSpawnEvent.AllowDespawn event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !FIELD.equals(level.m_46472_().m_135782_())) {
            return;
        }

        Mob bossCandidate = event.getEntity();
        if (!bossCandidate.m_6084_()
                || !BROLY.equals(ForgeRegistries.ENTITY_TYPES.getKey(bossCandidate.m_6095_()))) {
            return;
        }

        // Only a boss tagged with this chapter, an int objective index of exactly 0, and a chapter
        // that uses the film participant pause qualifies.
        CompoundTag tags = bossCandidate.getPersistentData();
        // 3 is the NBT int tag type
        if (!CHAPTER.equals(tags.m_128461_("dmz_quest_key"))
                || !tags.m_128425_("dmz_quest_objective_index", 3)
                || tags.m_128451_("dmz_quest_objective_index") != 0
                || !SparkingCompatibility.usesFilmParticipantPause(CHAPTER)) {
            return;
        }
        // An owner tag that UUID.fromString rejects yields null, leaving despawn to the default
        // rules.
        UUID ownerId = taggedUuid(tags.m_128461_("dmz_quest_owner"));
        if (ownerId == null) {
            return;
        }
        ServerPlayer owner = participantOwingGoal(level, ownerId);
        if (owner == null) {
            return;
        }
        // The owner jumping is enough on its own. Otherwise the tagged scene owner must be
        // jumping, must qualify as a participant, and must share a party with the owner.
        if (!NativeJumps.PLAYERS.containsKey(ownerId)) {
            UUID directorId = taggedUuid(tags.m_128461_(SCENE_OWNER_TAG));
            if (directorId == null || !NativeJumps.PLAYERS.containsKey(directorId)) {
                return;
            }
            ServerPlayer director = participantOwingGoal(level, directorId);
            if (director == null || !PartyManager.areInSameParty(owner, director)) {
                return;
            }
        }
        // Every other path returns without touching the result, so only this line blocks
        // despawning.
        event.setResult(Event.Result.DENY);
    }

    /**
     * The player qualifies only when online, in this same level, alive, not a spectator, and with
     * the chapter accepted and objective 0 progress still at 0.
     */
    private static ServerPlayer participantOwingGoal(ServerLevel level, UUID playerId) {
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
        if (player == null || player.m_284548_() != level
                || !player.m_6084_() || player.m_5833_()) {
            return null;
        }
        PlayerQuestData data = QuestParty.questData(player);
        return data != null
                && data.isQuestAccepted(CHAPTER)
                && data.getObjectiveProgress(CHAPTER, 0) == 0 ? player : null;
    }

    private static UUID taggedUuid(String rawUuid) {
        try {
            return UUID.fromString(rawUuid);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private static final class NativeJumps {
        /**
         * Resolved once when NativeJumps is first used, and it holds the same map object the field
         * held at that moment.
         */
        private static final Map<?, ?> PLAYERS = runningPlayers();

        /**
         * Any reflection or linkage failure is logged and replaced by an empty map, so containsKey
         * and get simply find nothing.
         */
        private static Map<?, ?> runningPlayers() {
            try {
                Field jumping = Class.forName("com.yami.dmzsparking.place.BrolyField").getDeclaredField("JUMPING");
                if (jumping.trySetAccessible() && jumping.get(null) instanceof Map<?, ?> players) {
                    return players;
                }
                LogUtils.getLogger().warn("Sparking's Broly jump state could not be read");
            } catch (ReflectiveOperationException | LinkageError failure) {
                LogUtils.getLogger().warn("Could not link Sparking's Broly jump state", failure);
            }
            return Map.of();
        }
    }
}
