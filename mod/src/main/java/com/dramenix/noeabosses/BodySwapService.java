/*
 * Runs a Super Shenron wish that gives a demon-race caster a new body: either a fresh default
 * Saiyan body or, with that player's consent, the body of a Saiyan. Consent comes from the
 * /noeaswap command. It is held in memory per Saiyan until it expires, is revoked or used, or
 * either player logs out. grant checks eligibility, builds a body tag from BODY_KEYS and hands it
 * to BodySwapLedger.commit. apply later writes such a ledger entry onto a character, resets form
 * progress and syncs clients. Ledger recovery runs at server start and at each login.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.SuperShenronEntity;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class BodySwapService {
    /**
     * Keyed by the consenting Saiyan's UUID, so each Saiyan holds at most one consent and a new
     * one replaces the old. The value names the only caster allowed to use it and the tick after
     * which it lapses. The map is emptied when the server stops.
     */
    private static final Map<UUID, Consent> CONSENTS = new HashMap<>();

    /**
     * Saved-character keys that make up a body. body copies only these and apply replaces exactly
     * these, so any key left out of this list stays with the player through a swap.
     */
    public static final List<String> BODY_KEYS = List.of(
            "Race", "Gender", "HairId", "HairBase", "HairSSJ", "HairSSJ2", "HairSSJ3",
            "BodyType", "EyesType", "NoseType", "MouthType", "TattooType", "BoobScale",
            "BodyColor", "BodyColor2", "BodyColor3", "HairColor", "Eye1Color", "Eye2Color",
            "HasSaiyanTail", "RenderHairBase", "isArmored");

    /** Copies only the body keys of a character's saved data. */
    public static CompoundTag body(Character source) {
        // Serializes the whole character, then picks out the body keys; a key absent from the
        // saved data is simply left out of the result.
        CompoundTag all = source.save();
        CompoundTag body = new CompoundTag();
        for (String key : BODY_KEYS) if (all.m_128441_(key)) body.m_128365_(key, all.m_128423_(key).m_6426_());
        return body;
    }

    public static StatsData stats(ServerPlayer player) {
        // Null when the player has no stats capability; each caller below reaches getCharacter
        // only after available has already rejected a null here.
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    public static boolean available(ServerPlayer player) {
        StatsData stats = stats(player);
        V090Data data = V090Data.get(player);
        // Every check must pass: besides the three calls on the player, it needs stats with a
        // living status, no fusion session or fusion recovery, no atmosphere travel, sparring, fly
        // clash or close-range commitment, and no active form or stack form.
        return player.m_6084_() && !player.m_5833_() && !player.m_20159_()
                && stats != null && stats.getStatus().isAlive()
                && data.fusionSessionId.isEmpty() && !data.fusionRecovery
                && !AtmosphereTravelService.active(player)
                && !SparringMatchService.isPlayerBusyForFeature(player.m_20148_())
                && !FlyClashService.isCommitted(player)
                && !CloseRangeCombatService.isCommitted(player)
                && !stats.getCharacter().hasActiveForm()
                && !stats.getCharacter().hasActiveStackForm();
    }

    public static boolean caster(ServerPlayer player) {
        StatsData stats = stats(player);
        V090Data data = V090Data.get(player);
        // Needs GLIND_BODY_WISH on, the demon race and an empty bodySwapId, so a player whose
        // bodySwapId is already set cannot cast this wish again.
        return V1Config.value(V1Config.GLIND_BODY_WISH) && available(player)
                && "demon".equals(stats.getCharacter().getRaceName()) && data.bodySwapId.isEmpty();
    }

    public static boolean target(ServerPlayer caster, ServerPlayer target) {
        // The target must differ from the caster, return the same m_9236_ object, be available, be
        // a Saiyan and lie within the bound of 320 squared (102,400), with PLAYER_BODY_SWAP on and
        // the server check passing.
        if (!V1Config.value(V1Config.PLAYER_BODY_SWAP) || !caster.f_8924_.m_129799_()
                || caster == target || target.m_9236_() != caster.m_9236_()
                || caster.m_20280_(target) > 320.0D * 320.0D || !available(target)
                || !"saiyan".equals(stats(target).getCharacter().getRaceName())) return false;
        Consent consent = CONSENTS.get(target.m_20148_());
        // Only a consent naming this caster counts, and its expiry is inclusive: one ending at
        // tick 1000 still holds at tick 1000 and fails at 1001.
        return consent != null && consent.caster.equals(caster.m_20148_())
                && consent.expires >= caster.m_9236_().m_46467_();
    }

    public static List<ServerPlayer> targets(ServerPlayer caster) {
        // Filters the server's player list through target and keeps at most 128, the same cap
        // BodyWishOptionsPacket enforces when reading.
        return caster.f_8924_.m_6846_().m_11314_().stream()
                .filter(player -> target(caster, player)).limit(128).toList();
    }

    public static boolean grant(ServerPlayer caster, ServerPlayer target, SuperShenronEntity dragon) {
        // Refuses, with nothing spent, if the caster no longer qualifies, the dragon will not
        // spend the wish, a named target fails target, or the saiyan divinerose supersaiyanrose
        // form is not configured.
        if (!caster(caster) || !dragon.canSpendWish(caster)
                || target != null && !target(caster, target) || ConfigManager.getForm("saiyan", "divinerose", "supersaiyanrose") == null) return false;
        CompoundTag next;
        // No target: build a new Saiyan with the caster's gender, fixed default looks, hair preset
        // 7 for the base and each Super Saiyan hair, and a tail, then keep only its body keys.
        if (target == null) {
            Character character = new Character();
            character.setRace("saiyan");
            character.setGender(stats(caster).getCharacter().getGender());
            character.setBodyType(0); character.setEyesType(0); character.setNoseType(0);
            character.setMouthType(0); character.setTattooType(0); character.setBodyColor("#F2C5A3");
            character.setBodyColor2("#F2C5A3"); character.setBodyColor3("#F2C5A3");
            character.setHairColor("#171219"); character.setEye1Color("#171219"); character.setEye2Color("#171219");
            character.setHairId(7); character.setHairBase(HairManager.getPresetHair(7, ""));
            character.setHairSSJ(HairManager.getPresetHairSSJ(7, ""));
            character.setHairSSJ2(HairManager.getPresetHairSSJ2(7, ""));
            character.setHairSSJ3(HairManager.getPresetHairSSJ3(7, ""));
            character.setHasSaiyanTail(true); character.setRenderHairBase(true);
            next = body(character);
        } else next = body(stats(target).getCharacter());
        try {
            // The consent is removed only after the ledger write succeeds, so a failed write
            // leaves it usable for another attempt.
            BodySwapLedger.commit(caster, target, dragon, next);
            if (target != null) CONSENTS.remove(target.m_20148_());
            return true;
        } catch (IOException exception) {
            // Returning false here makes BodyWishPacket tell the caster the wish was not spent.
            LogUtils.getLogger().error("Could not persist body wish; no wish spent", exception);
            return false;
        }
    }

    public static void apply(ServerPlayer player, CompoundTag entry) {
        V090Data data = V090Data.get(player);
        // A repeat of an entry already applied returns early, so recovery can call this again for
        // the same transaction.
        if (entry.m_128461_("Transaction").equals(data.bodySwapId)) return;
        StatsData stats = stats(player);
        // Throws rather than returning, so a committed entry is not passed over quietly.
        if (stats == null) throw new IllegalStateException("Missing DMZ character for committed body swap");
        Character character = stats.getCharacter();
        // Forms are cleared before the save below, so the saved data no longer carries them.
        character.clearActiveForm(player); character.clearActiveStackForm(player);
        CompoundTag all = character.save();
        CompoundTag body = entry.m_128469_("Body");
        // Each body key is removed first and set only when the entry has it, so a key missing from
        // the entry ends up missing rather than keeping the old value.
        for (String key : BODY_KEYS) { all.m_128473_(key); if (body.m_128441_(key)) all.m_128365_(key, body.m_128423_(key).m_6426_()); }
        all.m_128359_("ActiveHeadBone", "");
        character.load(all);
        // Reset form selections and form skill levels for the new body.
        character.setSelectedFormGroup(""); character.setSelectedForm(""); character.setSelectedStackFormGroup(""); character.setSelectedStackForm("");
        character.clearPreviousFormRecord(); character.clearPreviousStackFormRecord();
        stats.getSkills().setSkillLevel("superforms", 0); stats.getSkills().setSkillLevel("godforms", 0);
        stats.getSkills().setSkillLevel("divinerose", 0);
        // Limits are recomputed from the new race after the three skills are zeroed.
        stats.updateTransformationSkillLimits(character.getRaceName());
        // The stored transaction id is what the early-return check compares against on the next
        // call, so it is saved before syncing.
        data.bodyMindRace = entry.m_128461_("MindRace"); data.bodySwapId = entry.m_128461_("Transaction");
        V090Data.save(player, data);
        sync(player);
        player.m_213846_(Component.m_237113_("Your body has changed. Your mind, inventory, TP and personal training remain yours. Train this body's normal forms to unlock its power."));
    }

    public static void sync(ServerPlayer player) {
        // Stats go to the player and to everyone tracking it, followed by this mod's V090Data.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        V090Network.sync(player, V090Data.get(player));
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // The Saiyan runs /noeaswap consent <glind>. It returns 0 with a message unless the named
        // player can cast, the sender is an available Saiyan, the two differ and the server
        // settings allow swaps.
        event.getDispatcher().register(Commands.m_82127_("noeaswap")
                .then(Commands.m_82127_("consent").then(Commands.m_82129_("glind", EntityArgument.m_91466_()).executes(context -> {
                    ServerPlayer saiyan = context.getSource().m_81375_();
                    ServerPlayer glind = EntityArgument.m_91474_(context, "glind");
                    if (!caster(glind) || !available(saiyan) || !"saiyan".equals(stats(saiyan).getCharacter().getRaceName())
                            || saiyan == glind || !V1Config.value(V1Config.PLAYER_BODY_SWAP)
                            || !saiyan.f_8924_.m_129799_()) {
                        saiyan.m_213846_(Component.m_237113_("Consent requires an eligible Glind and an unfused Saiyan in base form, with player body swaps allowed by the server."));
                        return 0;
                    }
                    // Expiry is the current tick plus BODY_CONSENT_TICKS; at tick 5000 with 1200
                    // configured, the consent holds through tick 6200.
                    CONSENTS.put(saiyan.m_20148_(), new Consent(glind.m_20148_(),
                            saiyan.m_9236_().m_46467_() + V1Config.value(V1Config.BODY_CONSENT_TICKS)));
                    saiyan.m_213846_(Component.m_237113_("You consent to exchanging bodies with " + glind.m_36316_().getName() + ". You will receive their Glind body; inventory, stats, TP and personal progression stay with each mind. Use /noeaswap revoke to withdraw before the wish."));
                    glind.m_213846_(Component.m_237113_(saiyan.m_36316_().getName() + " has consented to a Super Shenron body exchange. Both players must be nearby, alive and in base form."));
                    return 1;
                })))
                .then(Commands.m_82127_("revoke").executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    CONSENTS.remove(player.m_20148_());
                    player.m_213846_(Component.m_237113_("Body exchange consent withdrawn."));
                    return 1;
                })));
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // A journal recovery failure is rethrown unchecked instead of being logged and ignored.
        try { BodySwapLedger.recoverWorld(event.getServer()); }
        catch (IOException exception) { throw new IllegalStateException("Cannot recover body wish journal", exception); }
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Each login re-runs ledger recovery for that player alone.
        if (event.getEntity() instanceof ServerPlayer player) BodySwapLedger.recover(player);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops consents in both directions: the one the leaving player gave, and any that name
        // them as caster.
        UUID player = event.getEntity().m_20148_(); CONSENTS.remove(player); CONSENTS.values().removeIf(c -> c.caster.equals(player));
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { CONSENTS.clear(); }

    private BodySwapService() {}
    private record Consent(UUID caster, long expires) {}
}
