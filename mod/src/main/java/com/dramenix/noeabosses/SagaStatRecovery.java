/*
 * Finds native quest saga actors whose HP, melee and Ki still equal a legacy overwrite and
 * restores their stats, at most once per actor. repair() is the single path: the join handler
 * calls it with apply set, and the noea saga_repair command calls it per target in inspect or
 * repair mode. It checks eligibility, the VERSION marker and the legacy match, then picks a stored
 * snapshot or difficulty-scaled quest values and validates them. Only then does it write
 * attributes, AI tier, battle power and a proportional health, and set VERSION to 1.
 * snapshotTransformation() writes the compound that repair() prefers.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Difficulty;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Restores only stats still matching this mod's canonical legacy overwrite. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SagaStatRecovery {
    /**
     * Int key in persistent data; a value of 1 or more marks the actor as reconciled, so later
     * calls return early.
     */
    private static final String VERSION = "NoeaSagaStatsRecovery";
    /**
     * Compound key holding hp, melee and ki written by snapshotTransformation, and the first
     * source repair reads.
     */
    private static final String SNAPSHOT = "NoeaQuestNativeStats";

    /**
     * changed is true only when repair wrote stats; the command counts these for its result.
     */
    public record Result(boolean changed, String message) {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void join(EntityJoinLevelEvent event) {
        // Skips when m_5776_ on the level is true or another handler cancelled the event.
        if (event.getLevel().m_5776_() || event.isCanceled()) return;
        Result result = repair(event.getEntity(), true);
        if (result.changed()) {
            LogUtils.getLogger().info("Saga recovery {}: {}", event.getEntity().m_20148_(), result.message());
        }
    }

    /**
     * Every early return leaves the entity and the VERSION marker untouched, so a later call can
     * try again.
     */
    public static Result repair(Entity entity, boolean apply) {
        if (!(entity instanceof DBSagasEntity saga)
                || !entity.getPersistentData().m_128441_("dmz_quest_key")
                || StoryRoamingService.isRoamer(entity)
                || entity.getPersistentData().m_128441_("NoeaDeepSpacePower")) {
            return new Result(false, "Not a native quest actor; unchanged.");
        }

        CompoundTag data = entity.getPersistentData();
        if (data.m_128451_(VERSION) >= 1) return new Result(false, "Already reconciled; unchanged.");
        // If the full overwrite is absent but battle power still matches the legacy value, the
        // branch only reports the difference and writes nothing.
        if (!CanonicalProfiles.matchesLegacyQuestOverwrite(saga)) {
            if (CanonicalProfiles.matchesLegacyQuestPower(saga)) {
                Integer nativePower = nativePower(saga);
                if (nativePower != null && nativePower != saga.getBattlePower()) {
                    return new Result(false, "Possible legacy battle-power-only residue ("
                            + saga.getBattlePower() + ", native constructor " + nativePower + "). The complete old HP/melee/"
                            + "Ki overwrite is absent; administrator values preserved. Use owner logout/login and normal quest encounter respawn for a fresh native actor.");
                }
            }
            return new Result(false, "Stats do not match the legacy canonical overwrite; authored/custom values preserved.");
        }

        double hp;
        double melee;
        double ki;
        Difficulty difficulty = Difficulty.fromName(data.m_128461_("dmz_difficulty"));
        // Source priority: the snapshot is used as stored, then base quest values times the
        // difficulty multipliers, then the absolute transformed values times the same multipliers.
        // For example, dmz_quest_hp 1000 with an hpMultiplier of 1.5 restores 1500.
        if (data.m_128425_(SNAPSHOT, Tag.TAG_COMPOUND)) {
            CompoundTag snapshot = data.m_128469_(SNAPSHOT);
            hp = snapshot.m_128459_("hp");
            melee = snapshot.m_128459_("melee");
            ki = snapshot.m_128459_("ki");
        } else if (hasNumbers(data, "dmz_quest_hp", "dmz_quest_melee", "dmz_quest_ki")) {
            hp = data.m_128459_("dmz_quest_hp") * difficulty.hpMultiplier();
            melee = data.m_128459_("dmz_quest_melee") * difficulty.damageMultiplier();
            ki = data.m_128459_("dmz_quest_ki") * difficulty.damageMultiplier();
        } else if (hasNumbers(data, "dmz_quest_tf_hp_abs", "dmz_quest_tf_melee_abs", "dmz_quest_tf_ki_abs")) {
            hp = data.m_128459_("dmz_quest_tf_hp_abs") * difficulty.hpMultiplier();
            melee = data.m_128459_("dmz_quest_tf_melee_abs") * difficulty.damageMultiplier();
            ki = data.m_128459_("dmz_quest_tf_ki_abs") * difficulty.damageMultiplier();
        } else {
            // With no source, nothing is written and VERSION stays unset.
            return new Result(false, "Legacy overwrite detected, but this transformed actor lacks an unambiguous native stat "
                    + "snapshot. No values invented; restart this encounter through its normal quest spawn after owner "
                    + "logout/login.");
        }

        // Rejects non-finite values, HP of zero or less, and negative melee or Ki before any
        // write.
        if (!SagaStatRecoveryPolicy.valid(hp, melee, ki)) {
            return new Result(false, "Invalid native stat snapshot; unchanged.");
        }

        // Built from the current values before they change, so both inspect and repair report old
        // -> new.
        String message = data.m_128461_("dmz_quest_key") + " HP " + saga.m_21172_(Attributes.f_22276_)
                + " -> " + hp + ", melee " + saga.m_21172_(Attributes.f_22281_) + " -> " + melee
                + ", Ki " + saga.getKiBlastDamage() + " -> " + ki
                + "; difficulty, party scaling, health fraction, quest identity and rewards preserved.";
        // In a dry run, changed stays false, so the command counts nothing.
        if (!apply) return new Result(false, "Would restore " + message);

        // Both values are read before the first attribute write, so restoredHealth scales from the
        // pre-repair pair.
        float oldHealth = saga.m_21223_();
        float oldMax = saga.m_21233_();
        saga.m_21051_(Attributes.f_22276_).m_22100_(hp);
        saga.m_21051_(Attributes.f_22281_).m_22100_(melee);
        saga.setKiBlastDamage((float) ki);
        if (data.m_128425_("dmz_quest_ai_tier", Tag.TAG_ANY_NUMERIC)) {
            saga.setAiTierById(data.m_128451_("dmz_quest_ai_tier"));
        }
        // Battle power is replaced only while it still matches the legacy quest power; a null
        // native value leaves it as is.
        if (CanonicalProfiles.matchesLegacyQuestPower(saga)) {
            Integer nativePower = nativePower(saga);
            if (nativePower != null) saga.setBattlePower(nativePower);
        }
        saga.m_21153_(SagaStatRecoveryPolicy.restoredHealth(oldHealth, oldMax, saga.m_21233_()));
        // The marker is written last, after every stat, so an actor only counts as reconciled once
        // all writes are done.
        data.m_128405_(VERSION, 1);
        return new Result(true, message);
    }

    /**
     * True only if every key holds a numeric tag; an empty key list returns true.
     */
    private static boolean hasNumbers(CompoundTag data, String... keys) {
        for (String key : keys) if (!data.m_128425_(key, Tag.TAG_ANY_NUMERIC)) return false;
        return true;
    }

    /**
     * Creates an entity through m_6095_().m_20615_ with the saga's m_9236_ and reads its battle
     * power. It calls m_146870_ on whatever was created, of either type, and returns null when the
     * result is not a DBSagasEntity.
     */
    private static Integer nativePower(DBSagasEntity saga) {
        Entity original = saga.m_6095_().m_20615_(saga.m_9236_());
        if (original instanceof DBSagasEntity nativeEntity) {
            int value = nativeEntity.getBattlePower();
            nativeEntity.m_146870_();
            return value;
        }
        if (original != null) original.m_146870_();
        return null;
    }

    /** Records the current stats of a transformed quest actor as its native snapshot. */
    public static void snapshotTransformation(DBSagasEntity transformed) {
        // Skips null or non-quest actors. Each call replaces any earlier snapshot, so the last
        // recorded transformation wins.
        if (transformed == null || !transformed.getPersistentData().m_128441_("dmz_quest_key")) return;
        CompoundTag snapshot = new CompoundTag();
        snapshot.m_128347_("hp", transformed.m_21172_(Attributes.f_22276_));
        snapshot.m_128347_("melee", transformed.m_21172_(Attributes.f_22281_));
        snapshot.m_128347_("ki", transformed.getKiBlastDamage());
        transformed.getPersistentData().m_128365_(SNAPSHOT, snapshot);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.m_82127_("saga_repair")
                .requires(source -> source.m_6761_(2));
        // Adds inspect (apply false) and repair (apply true) under the same node, giving /noea
        // saga_repair inspect|repair <targets>.
        for (boolean apply : new boolean[]{false, true}) {
            command.then(Commands.m_82127_(apply ? "repair" : "inspect")
                    .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                            .executes(context -> {
                                int changed = 0;
                                for (Entity entity : EntityArgument.m_91461_(context, "targets")) {
                                    Result result = repair(entity, apply);
                                    if (result.changed()) changed++;
                                    context.getSource().m_288197_(() -> Component.m_237113_(entity.m_7755_().getString()
                                            + " [" + entity.m_20148_() + "] " + result.message()), false);
                                }
                                // The result is the number of entities changed, so inspect always
                                // returns 0.
                                return changed;
                            })));
        }
        event.getDispatcher().register(Commands.m_82127_("noea").then(command));
    }

    private SagaStatRecovery() {
    }
}
