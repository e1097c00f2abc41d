/*
 * Runs a fusion between a player and a sparring master, or a virtual partner that has no entity.
 * Dance, Potara and Arm Band each start with the shared validate checks and reserve the master in
 * MASTER_LOCKS. A dance then needs correct direction inputs before its cutscene begins, while the
 * other two methods go straight to a cutscene. The END-phase server tick times out dances, holds
 * both fighters still during cutscenes, commits finished cutscenes through activate, and reverts
 * sessions that are no longer valid. In-memory maps keyed by player UUID track the live steps, and
 * V090Data holds a persisted copy that saveAndSync saves and sends to the client after each
 * change. Logout, dimension change, teleport, death and server stop all revert fusions that are
 * not permanent, and the damage handler scales hits dealt or taken by a fused player.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class MasterFusionService {
    /**
     * Sessions keyed by player UUID. In this class only recoverOnLogin adds one, for a restored
     * permanent Potara fusion, and tick drops any entry whose player is offline.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * In-progress Fusion Dances keyed by player UUID. A Dance record is never changed in place;
     * danceInput puts a new one with the advanced progress.
     */
    private static final Map<UUID, Dance> DANCES = new HashMap<>();
    /**
     * Formation cutscenes keyed by player UUID. On each tick the entry is checked, and activate is
     * called once its end time has passed.
     */
    private static final Map<UUID, Cutscene> CUTSCENES = new HashMap<>();
    /**
     * Maps a master's UUID to the UUID of the player holding it, so validate refuses other players
     * while a fusion is being prepared. Each removal uses remove(key, value), which drops the
     * entry only if that same player still owns it.
     */
    private static final Map<UUID, UUID> MASTER_LOCKS = new HashMap<>();

    private MasterFusionService() {
    }

    /**
     * Wins count only for masters that SparringRoster accepts. The unlock notice uses ==, so it is
     * sent once, on the win that reaches REQUIRED_MASTER_WINS exactly. With a requirement of 3,
     * the third win announces and the fourth stays silent.
     */
    public static void recordSparVictory(ServerPlayer player, String masterId) {
        if (player == null || !SparringRoster.canSparWith(masterId)) {
            return;
        }
        V090Data data = V090Data.getOrMigrate(player);
        int wins = data.addMasterWin(masterId);
        V090Data.save(player, data);
        V090Network.sync(player, data);
        if (wins == V090Config.REQUIRED_MASTER_WINS.get()) {
            player.m_213846_(Component.m_237113_("Dance, Potara, and Arm Band fusion unlocked for " + masterId + ".")
                    .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        }
    }

    /**
     * A player with the persisted fusionRecovery flag counts as active even with no map entry. For
     * any entity, an entry in SESSIONS, DANCES or CUTSCENES also counts, so a pending dance or
     * cutscene blocks a second start.
     */
    public static boolean isActive(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (entity instanceof Player player && V090Data.getOrMigrate(player).fusionRecovery) {
            return true;
        }
        return SESSIONS.containsKey(entity.m_20148_())
                || DANCES.containsKey(entity.m_20148_())
                || CUTSCENES.containsKey(entity.m_20148_());
    }

    /** Entrypoint that starts a Fusion Dance. */
    public static void start(ServerPlayer player, int masterEntityId) {
        startDance(player, masterEntityId);
    }

    public static void startDance(ServerPlayer player, int masterEntityId) {
        Request request = validate(player, masterEntityId);
        if (request == null) {
            return;
        }
        // validate already refused players without stats; this second lookup only feeds the race
        // check below.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player)
                .orElse(null);
        MasterFusionRecipes.Recipe recipe = MasterFusionRecipes.forMaster(
                request.masterId);
        // A missing stats object gives an empty race, and danceRacesMatch never accepts an empty
        // race.
        String playerRace = stats == null ? "" : stats.getCharacter().getRace();
        if (!danceRacesMatch(playerRace, recipe.partnerRace())) {
            deny(player, "Fusion Dance requires both fighters to be the same race. "
                    + "Use Potara for cross-race fusion.");
            return;
        }
        int inputCount = V090Config.FUSION_DANCE_INPUTS.get();
        // The deadline is absolute on the same clock that tick reads. With now at 1000 and a
        // 200-tick window it is 1200: an input at 1200 is still accepted and one at 1201 cancels.
        long deadline = now(player) + V090Config.FUSION_DANCE_WINDOW_TICKS.get();
        StringBuilder sequence = new StringBuilder(inputCount);
        // The letter order matches the "UDLR" string in danceInput, so direction index 2 from the
        // client means 'L' in both places.
        char[] directions = {'U', 'D', 'L', 'R'};
        for (int i = 0; i < inputCount; i++) {
            sequence.append(directions[player.m_217043_().m_188503_(directions.length)]);
        }
        // The master is locked before the dance is stored, so another player's validate fails for
        // the whole dance and the cutscene that follows.
        lock(request, player);
        Dance dance = new Dance(player.m_20148_(), request.master.m_20148_(),
                request.masterId, sequence.toString(), 0, deadline);
        DANCES.put(player.m_20148_(), dance);
        // Copies the dance into persisted data so the client can show the sequence and the
        // progress. recoverOnLogin wipes these fields because DANCES is not restored.
        V090Data data = request.data;
        data.fusionDanceSequence = dance.sequence;
        data.fusionDanceProgress = 0;
        data.fusionDanceDeadline = deadline;
        data.fusionDanceMaster = request.masterId;
        saveAndSync(player, data);
        player.m_213846_(Component.m_237115_("message.noeabosses.fusion.dance_started")
                .m_130940_(ChatFormatting.AQUA));
    }

    public static void danceInput(ServerPlayer player, int direction) {
        Dance dance = DANCES.get(player.m_20148_());
        // Inputs from players with no dance, and directions outside 0..3, are ignored with no
        // message.
        if (dance == null || direction < 0 || direction > 3) {
            return;
        }
        // Timeouts are also caught by tick. This check covers an input that arrives between ticks
        // after the deadline.
        if (now(player) > dance.deadline) {
            cancelPreparation(player, true, "The Fusion Dance timing window expired.");
            return;
        }
        char actual = "UDLR".charAt(direction);
        // Example: for the sequence "LRU", inputs 2, 3, 0 succeed. Sending 3 first cancels the
        // dance, frees the lock and shows the wrong-step message.
        if (dance.progress >= dance.sequence.length()
                || dance.sequence.charAt(dance.progress) != actual) {
            cancelPreparation(player, true, "Wrong step. The Fusion Dance failed safely.");
            return;
        }
        int progress = dance.progress + 1;
        // The dance is removed before beginCutscene so that isActive still holds through
        // CUTSCENES, and the master lock stays in place for the cutscene.
        if (progress == dance.sequence.length()) {
            DANCES.remove(player.m_20148_());
            beginCutscene(player, dance.masterUuid, dance.masterId, "dance", List.of(),
                    V090Config.FUSION_DANCE_CUTSCENE_TICKS.get());
            return;
        }
        // The deadline is carried over unchanged, so the whole sequence must be finished within
        // the one window set at start.
        DANCES.put(player.m_20148_(), new Dance(dance.playerUuid, dance.masterUuid,
                dance.masterId, dance.sequence, progress, dance.deadline));
        V090Data data = V090Data.getOrMigrate(player);
        data.fusionDanceProgress = progress;
        saveAndSync(player, data);
    }

    public static void startPotara(ServerPlayer player, int masterEntityId) {
        Request request = validate(player, masterEntityId);
        if (request == null) {
            return;
        }
        // Earrings are only checked here. activate checks them again and consumes them when the
        // cutscene ends, so nothing is taken if the cutscene is interrupted.
        if (!hasMasterPotara(player)) {
            deny(player, "Potara validation failed: wear one DMZ Pothala earring in head_tech "
                    + "and carry its matching left/right counterpart in your inventory.");
            return;
        }
        lock(request, player);
        beginCutscene(player, request.master.m_20148_(), request.masterId, "potara",
                List.of(), V090Config.FUSION_POTARA_CUTSCENE_TICKS.get());
    }

    public static void startArmBand(ServerPlayer player, int masterEntityId) {
        Request request = validate(player, masterEntityId);
        if (request == null) {
            return;
        }
        // The equipped band is always required. The f_35937_ ability flag waives only the second
        // band that is carried for the master.
        if (!FusionArmBandItem.isEquipped(player)) {
            deny(player, "Arm-band validation failed: equip a Fusion Arm Band in "
                    + "the body Fusion Band Curios slot.");
            return;
        }
        if (FusionArmBandItem.countInventoryBands(player) < 1 && !player.m_150110_().f_35937_) {
            deny(player, "Arm-band validation failed: carry one additional "
                    + "Fusion Arm Band for the master.");
            return;
        }
        lock(request, player);
        beginCutscene(player, request.master.m_20148_(), request.masterId, "arm_band",
                List.of(), V090Config.FUSION_DANCE_CUTSCENE_TICKS.get());
    }

    private static Request validate(ServerPlayer player, int masterEntityId) {
        // Order of checks: the entity, the roster and recent dialogue, range and the m_142582_
        // check, sparring wins, cooldown and locks, eligible state, then stats. Failures before
        // requireSparringWins return null with no message; the later ones call deny.
        Entity entity = player.m_9236_().m_6815_(masterEntityId);
        if (!(entity instanceof MastersEntity master) || !master.m_6084_()) {
            return null;
        }
        String masterId = V090DialogueTracker.masterId(master);
        if (!SparringRoster.canSparWith(masterId)
                || !V090DialogueTracker.isRecent(player, master, masterId)) {
            return null;
        }
        // Squared distances are compared. A FUSION_RANGE of 6 is compared as 36 against m_20280_.
        if (player.m_20280_(master) > square(V090Config.FUSION_RANGE.get())
                || !player.m_142582_(master)) {
            return null;
        }
        V090Data data = V090Data.getOrMigrate(player);
        // requireSparringWins reads the data again itself and sends its own requirement message on
        // failure.
        if (!requireSparringWins(player, masterId)) {
            return null;
        }
        long current = now(player);
        // A permanent fusion leaves fusionCooldownEnd at 0, so the cooldown part never blocks
        // after one.
        if (current < data.fusionCooldownEnd
                || isActive(player) || MASTER_LOCKS.containsKey(master.m_20148_())) {
            deny(player, "That fusion partner is unavailable or still cooling down.");
            return null;
        }
        if (!isEligibleState(player, data)) {
            deny(player, "Fusion validation failed for " + player.m_7755_().getString()
                    + ": leave sleep, spectator, mounted, absorption, "
                    + "sparring, Grab, or Fly Clash state.");
            return null;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            deny(player, "Fusion validation failed for "
                    + player.m_7755_().getString()
                    + ": DMZ stats are unavailable.");
            return null;
        }
        return new Request(master, masterId, data);
    }

    /**
     * Shared by master, virtual and cutscene-commit paths. The message comes from
     * NpcFusionEligibility, so callers must not send another on false.
     */
    static boolean requireSparringWins(ServerPlayer player, String partnerId) {
        V090Data data = V090Data.getOrMigrate(player);
        if (NpcFusionEligibility.unlocked(data, partnerId)) {
            return true;
        }
        deny(player, NpcFusionEligibility.requirement(data, partnerId));
        return false;
    }

    private static void lock(Request request, ServerPlayer player) {
        // put replaces any earlier owner. The callers run validate first, which refuses a master
        // that is already locked.
        MASTER_LOCKS.put(request.master.m_20148_(), player.m_20148_());
    }

    private static void beginCutscene(ServerPlayer player, UUID masterUuid,
                                      String masterId, String type,
                                      List<ItemStack> potaraPayment, int duration) {
        // Sets the cutscene end time to the current time plus duration. That end time goes both
        // into the in-memory record and into the persisted start/end fields the client reads.
        long start = now(player);
        long end = start + duration;
        CUTSCENES.put(player.m_20148_(), new Cutscene(player.m_20148_(), masterUuid,
                masterId, type, end, List.copyOf(potaraPayment)));
        V090Data data = V090Data.getOrMigrate(player);
        // Entering a cutscene ends any dance state that was saved for the client.
        clearDance(data);
        data.fusionCutsceneType = type;
        data.fusionCutsceneMasterUuid = masterUuid.toString();
        data.fusionCutsceneStart = start;
        data.fusionCutsceneEnd = end;
        saveAndSync(player, data);
        // The dance cutscene plays at pitch 1.0, and Potara and Arm Band play at 1.15.
        player.m_9236_().m_5594_(null, player.m_20183_(), MainSounds.FUSION.get(),
                SoundSource.PLAYERS, 1.5f, "dance".equals(type) ? 1.0f : 1.15f);
        player.m_213846_(Component.m_237110_("message.noeabosses.fusion.cutscene",
                type).m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
    }

    private static void activate(ServerPlayer player, Cutscene cutscene) {
        // Runs when a cutscene ends. Because time has passed since validate, everything is checked
        // again before commit, in this order: master alive with stats and an eligible player,
        // sparring wins, payment present, lifecycle begin, then payment consumed.
        V090Data data = V090Data.getOrMigrate(player);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        Entity entity = player.m_284548_().m_8791_(cutscene.masterUuid);
        if (!(entity instanceof MastersEntity master) || !master.m_6084_() || stats == null
                || !isEligibleState(player, data)) {
            cancelPreparation(player, true, "Fusion was interrupted before the merge completed.");
            return;
        }
        // requireSparringWins has already sent its message, so the cancel here is silent.
        if (!requireSparringWins(player, cutscene.masterId)) {
            cancelPreparation(player, false, "");
            return;
        }
        if ("potara".equals(cutscene.type) && !hasMasterPotara(player)) {
            cancelPreparation(player, true, "Potara commit failed: the equipped "
                    + "earring or inventory counterpart changed during formation.");
            return;
        }
        // The f_35937_ flag skips both band checks at commit. Otherwise both the equipped band and
        // an inventory band must still be there.
        if ("arm_band".equals(cutscene.type)
                && (!player.m_150110_().f_35937_ && (FusionArmBandItem.countInventoryBands(player) < 1
                        || !FusionArmBandItem.isEquipped(player)))) {
            cancelPreparation(player, true, "Arm-band commit failed: the additional "
                    + "band left your inventory during formation.");
            return;
        }
        MasterFusionRecipes.Recipe recipe = MasterFusionRecipes.forMaster(cutscene.masterId);
        boolean permanent = "potara".equals(cutscene.type)
                && isPermanentPotaraRace(stats.getCharacter().getRace());
        FusionMethod method = FusionMethod.parse(cutscene.type);
        // The lifecycle transaction is opened before any item is taken, so a refused begin costs
        // nothing.
        if (!FusionLifecycleService.beginMaster(
                player, master, recipe, method, permanent)) {
            cancelPreparation(player, true,
                    "Fusion commit failed: a different transaction now owns this player.");
            return;
        }
        // Payment comes after beginMaster. If an item vanished in between, forceSplit(player,
        // true) undoes the begun fusion before the cutscene is cancelled.
        boolean paymentCommitted = !"potara".equals(cutscene.type) || consumeMasterPotara(player);
        paymentCommitted &= !"arm_band".equals(cutscene.type) || player.m_150110_().f_35937_
                || FusionArmBandItem.consumeInventoryBand(player);
        if (!paymentCommitted) {
            FusionLifecycleService.forceSplit(player, true);
            cancelPreparation(player, true,
                    "Fusion payment changed during the atomic commit; snapshots were recovered safely.");
            return;
        }
        // Read again after beginMaster and the payment calls. The activeFusionEnd used for the
        // cooldown below comes from this read.
        data = V090Data.getOrMigrate(player);
        data.fusionRecovery = true;
        data.fusionPermanent = permanent;
        data.activeFusionMaster = cutscene.masterId;
        data.activeFusionMasterUuid = master.m_20148_().toString();
        data.activeFusionRecipe = recipe.recipeId();
        data.activeFusionType = cutscene.type;
        FusionPartnerProfile.Profile partnerProfile = FusionPartnerProfile.resolve(
                cutscene.masterId, master.m_7755_().getString(), recipe.recipeId());
        data.fusionPartnerProfileId = partnerProfile.id();
        data.fusionPartnerForms = partnerProfile.forms();
        FusionAbilityService.configure(data, cutscene.masterId,
                master.m_7755_().getString(), "");
        configureAppearance(data, stats, recipe, cutscene.type,
                player.m_20148_(), master.m_20148_());
        data.fusionSecondaryRace = recipe.partnerRace();
        data.fusionSecondarySaiyanTail = false;
        data.nativeFusionParts = false;
        data.fusionScale = partnerScale(cutscene.masterId);
        data.fusionFormLevel = 0;
        data.fusionMaxForm = recipe.maxFusionForm();
        // Example: an activeFusionEnd of 24000 with a cooldown of 6000 gives 30000. A permanent
        // bond stores 0, so its cooldown never blocks.
        data.fusionCooldownEnd = permanent ? 0L : data.activeFusionEnd
                + V090Config.FUSION_COOLDOWN_TICKS.get();
        clearCutscene(data);
        // The cutscene entry and the master lock are released only after the fusion data is saved,
        // so the master is not free for others until the commit is recorded.
        CUTSCENES.remove(player.m_20148_());
        V090Data.save(player, data);
        player.m_6210_();
        MASTER_LOCKS.remove(master.m_20148_(), player.m_20148_());
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
        V090Network.sync(player, data);
        FusionCompositionAuthority.refresh(player);
        player.m_213846_(Component.m_237113_(capitalize(cutscene.type) + " fusion started with "
                + cutscene.masterId + ". "
                + (permanent ? "The Demon/Glind Potara bond is permanent; "
                        + "only a Dragon wish can undo it. " : "")
                + "Move affinity: " + recipe.move() + ".")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    static boolean isPermanentPotaraRace(String race) {
        // After normalizeId, the separators _ - . : / are removed before matching. A normalized
        // "demon_kai" becomes "demonkai" and counts as permanent.
        String normalized = V090Data.normalizeId(race);
        String compact = normalized.replace("_", "").replace("-", "")
                .replace(".", "").replace(":", "").replace("/", "");
        return "demon".equals(compact) || "kai".equals(compact)
                || "shinjin".equals(compact) || "supremekai".equals(compact)
                || "demonkai".equals(compact) || "glind".equals(compact)
                || "demonglind".equals(compact);
    }

    /** Common master and virtual-host commit path. */
    static void configureAppearance(V090Data data, StatsData stats,
                                    MasterFusionRecipes.Recipe recipe,
                                    String type, UUID controllerUuid,
                                    UUID contributorUuid) {
        // The parse fallbacks only cover missing or unparsable colour strings. Eye colour is the
        // half-and-half mix of the two eyes, then mixed half-and-half again with the recipe's eye
        // tint.
        int aura = parseColor(stats.getCharacter().getAuraColor(), 0xffffff);
        int playerHair = parseColor(stats.getCharacter().getHairColor(), 0xffffff);
        int playerEye = blend(parseColor(stats.getCharacter().getEye1Color(), 0xd0c64f),
                parseColor(stats.getCharacter().getEye2Color(), 0xd0c64f), 0.5f);
        String controllerSkin = stats.getCharacter().getBodyColor();
        // The character's own aura colour in stats is overwritten with the mixed value, formatted
        // as #RRGGBB.
        stats.getCharacter().setAuraColor(String.format("#%06X",
                FusionAppearancePolicy.mixAuraRgb(aura, 0xffffff)));
        data.fusionHairTint = blend(playerHair, recipe.hairTint(), 0.5f);
        data.fusionHairPrimaryTint = playerHair;
        data.fusionHairSecondaryTint = recipe.hairTint();
        data.fusionEyeTint = blend(playerEye, recipe.eyeTint(), 0.5f);
        // These base tints are what requestForm puts back when the fusion powers down from a
        // Saiyan form.
        data.fusionBaseHairTint = data.fusionHairTint;
        data.fusionBaseEyeTint = data.fusionEyeTint;
        // The primary and third body colours take the recipe skin. The second keeps the
        // controller's skin as it was read before this overwrite.
        stats.getCharacter().setBodyColor(String.format(
                "#%06X", recipe.skinTint()));
        stats.getCharacter().setBodyColor2(controllerSkin);
        stats.getCharacter().setBodyColor3(String.format(
                "#%06X", recipe.skinTint()));
        data.fusionMasterHairPreset = recipe.hairPreset();
        FusionLifecycleService.composeVirtualHair(stats.getCharacter(),
                recipe.hairPreset(), recipe.hairTint(), FusionMethod.parse(type));
        // Dance and arm_band clear all texture layers and differ only in the secondary tint: dance
        // repeats the primary. Every other type takes the Potara branch, with a base layer, a tint
        // mask and no accent.
        if ("dance".equals(type)) {
            data.activeFusionLayer = "";
            data.activeFusionMask = "";
            data.activeFusionAccentLayer = "";
            data.fusionPrimaryTint = recipe.primaryTint();
            data.fusionSecondaryTint = recipe.primaryTint();
            data.fusionAccentTint = recipe.secondaryTint();
        } else if ("arm_band".equals(type)) {
            data.activeFusionLayer = "";
            data.activeFusionMask = "";
            data.activeFusionAccentLayer = "";
            data.fusionPrimaryTint = recipe.primaryTint();
            data.fusionSecondaryTint = recipe.secondaryTint();
            data.fusionAccentTint = recipe.secondaryTint();
        } else {
            data.activeFusionLayer = potaraLayer(recipe.potaraLayer(), "_base.png");
            data.activeFusionMask = potaraLayer(recipe.potaraLayer(), "_tint.png");
            data.activeFusionAccentLayer = "";
            data.fusionPrimaryTint = recipe.primaryTint();
            data.fusionSecondaryTint = recipe.secondaryTint();
            data.fusionAccentTint = 0;
        }
    }

    static boolean isEligibleState(ServerPlayer player, V090Data data) {
        // Every condition must hold: stats present, the four player-state checks, demonEvilEyeForm
        // of 0, not committed to close-range combat or a Fly Clash, not busy in a sparring match,
        // and no absorption (activeAbsorption below 0).
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats != null
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_5803_()
                && !player.m_20159_()
                && data.demonEvilEyeForm == 0
                && !CloseRangeCombatService.isCommitted(player)
                && !FlyClashService.isCommitted(player)
                && !SparringMatchService.isPlayerBusyForFeature(
                player.m_20148_())
                && data.activeAbsorption < 0;
    }

    static boolean danceRacesMatch(String playerRace, String partnerRace) {
        String first = V090Data.normalizeId(playerRace);
        String second = V090Data.normalizeId(partnerRace);
        // Both ids are normalized before comparison, and an empty player race fails even when the
        // partner race is empty too.
        return !first.isEmpty() && first.equals(second);
    }

    static boolean hasMasterPotara(ServerPlayer player) {
        // The f_35937_ ability flag accepts the player with no earrings at all.
        if (player.m_150110_().f_35937_) {
            return true;
        }
        ItemStack worn = wornEarring(player);
        // Needs an earring in head_tech plus the opposite side of the same colour, found by
        // inventoryCounterpart.
        return !worn.m_41619_() && inventoryCounterpart(player, worn) != null;
    }

    static boolean consumeMasterPotara(ServerPlayer player) {
        if (player.m_150110_().f_35937_) {
            return true;
        }
        ItemStack worn = wornEarring(player);
        // The pair is found again at the moment of payment. m_41774_(1) is applied to each stack
        // and the inventory is marked with m_6596_.
        ItemStack inventory = worn.m_41619_() ? null : inventoryCounterpart(player, worn);
        if (worn.m_41619_() || inventory == null || inventory.m_41619_()) {
            return false;
        }
        worn.m_41774_(1);
        inventory.m_41774_(1);
        player.m_150109_().m_6596_();
        return true;
    }

    static ItemStack wornEarring(ServerPlayer player) {
        // Returns the first head_tech stack that is any of the four Pothala items. If there is no
        // Curios handler or no match, f_41583_ is returned.
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(handler -> handler.findCurios("head_tech").stream()
                        .map(SlotResult::stack)
                        .filter(stack -> stack.m_150930_(MainItems.POTHALA_LEFT.get())
                                || stack.m_150930_(MainItems.POTHALA_RIGHT.get())
                                || stack.m_150930_(MainItems.GREEN_POTHALA_LEFT.get())
                                || stack.m_150930_(MainItems.GREEN_POTHALA_RIGHT.get()))
                        .findFirst())
                .orElse(ItemStack.f_41583_);
    }

    static ItemStack wornRightPotara(ServerPlayer player) {
        // Like wornEarring, but only right-side items of either colour qualify.
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(handler -> handler.findCurios("head_tech").stream()
                        .map(SlotResult::stack)
                        .filter(stack -> stack.m_150930_(MainItems.POTHALA_RIGHT.get())
                                || stack.m_150930_(MainItems.GREEN_POTHALA_RIGHT.get()))
                        .findFirst())
                .orElse(ItemStack.f_41583_);
    }

    static ItemStack heldMatchingLeftPotara(ServerPlayer player) {
        // The held left earring must match the colour of the worn right one. The m_21205_ stack is
        // checked before the m_21206_ stack, and f_41583_ is returned if neither matches.
        ItemStack worn = wornRightPotara(player);
        if (worn.m_41619_()) {
            return ItemStack.f_41583_;
        }
        boolean green = worn.m_150930_(MainItems.GREEN_POTHALA_RIGHT.get());
        ItemStack main = player.m_21205_();
        if (green
                ? main.m_150930_(MainItems.GREEN_POTHALA_LEFT.get())
                : main.m_150930_(MainItems.POTHALA_LEFT.get())) {
            return main;
        }
        ItemStack offhand = player.m_21206_();
        if (green
                ? offhand.m_150930_(MainItems.GREEN_POTHALA_LEFT.get())
                : offhand.m_150930_(MainItems.POTHALA_LEFT.get())) {
            return offhand;
        }
        return ItemStack.f_41583_;
    }

    static boolean hasForcePotaraLoadout(ServerPlayer player) {
        // True only with a worn right earring and a held matching left one. Unlike
        // hasMasterPotara, there is no ability-flag bypass here.
        return !wornRightPotara(player).m_41619_()
                && !heldMatchingLeftPotara(player).m_41619_();
    }

    static boolean consumeForceLeftPotara(ServerPlayer player, ItemStack committedStack) {
        if (player.m_150110_().f_35937_) {
            return true;
        }

        // Accepts a left earring of either colour, whichever hand it came from. The caller passes
        // the stack it committed with.
        if (committedStack.m_41619_()
                || (!committedStack.m_150930_(MainItems.POTHALA_LEFT.get())
                && !committedStack.m_150930_(MainItems.GREEN_POTHALA_LEFT.get()))) {
            return false;
        }

        committedStack.m_41774_(1);
        player.m_150109_().m_6596_();
        return true;
    }

    private static ItemStack inventoryCounterpart(ServerPlayer player, ItemStack worn) {
        // Each earring maps to the opposite side of the same colour; worn POTHALA_LEFT needs
        // POTHALA_RIGHT, for example. A worn stack that is none of the four gives null.
        Item counterpart;
        if (worn.m_150930_(MainItems.POTHALA_LEFT.get())) {
            counterpart = MainItems.POTHALA_RIGHT.get();
        } else if (worn.m_150930_(MainItems.POTHALA_RIGHT.get())) {
            counterpart = MainItems.POTHALA_LEFT.get();
        } else if (worn.m_150930_(MainItems.GREEN_POTHALA_LEFT.get())) {
            counterpart = MainItems.GREEN_POTHALA_RIGHT.get();
        } else if (worn.m_150930_(MainItems.GREEN_POTHALA_RIGHT.get())) {
            counterpart = MainItems.GREEN_POTHALA_LEFT.get();
        } else {
            return null;
        }
        // The m_21206_ stack is checked before the f_35974_ list, so a matching stack there is the
        // one consumed.
        ItemStack offhand = player.m_21206_();
        if (offhand.m_150930_(counterpart) && !offhand.m_41619_()) {
            return offhand;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(counterpart) && !stack.m_41619_()) {
                return stack;
            }
        }
        return null;
    }

    /** Virtual host fusion; no real NPC body/entity is merged or removed. */
    static boolean commitVirtualFusion(ServerPlayer player, UUID partnerUuid,
                                       String partnerId, String partnerName,
                                       MasterFusionRecipes.Recipe recipe,
                                       FusionMethod method, String mobEntityType) {
        // Commits at once with no cutscene, lock or master entity. Checks run in this order:
        // sparring wins, stats and eligibility, then the item checks for the method, all before
        // beginVirtual, and payment is taken only after it succeeds.
        if (player == null || recipe == null || method == null
                || partnerUuid == null || !requireSparringWins(player, partnerId)) {
            return false;
        }
        V090Data before = V090Data.getOrMigrate(player);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !isEligibleState(player, before)) {
            return false;
        }
        if (method == FusionMethod.POTARA && !hasMasterPotara(player)) {
            return false;
        }
        // FIVE_WAY shares the arm-band item requirement, and the f_35937_ flag waives only the
        // carried band.
        if ((method == FusionMethod.ARM_BAND || method == FusionMethod.FIVE_WAY)
                && (!FusionArmBandItem.isEquipped(player) || (!player.m_150110_().f_35937_
                && FusionArmBandItem.countInventoryBands(player) < 1))) {
            return false;
        }
        boolean permanent = method == FusionMethod.POTARA
                && isPermanentPotaraRace(stats.getCharacter().getRace());
        if (!FusionLifecycleService.beginVirtual(
                player, partnerUuid, partnerName, recipe, method, permanent,
                "player selection + server-owned Fusion Expert acceptance")) {
            return false;
        }
        boolean paid = method != FusionMethod.POTARA || consumeMasterPotara(player);
        paid &= method != FusionMethod.ARM_BAND || player.m_150110_().f_35937_
                || FusionArmBandItem.consumeInventoryBand(player);
        // If payment failed after beginVirtual succeeded, forceSplit(player, true) undoes the
        // fusion before false is returned.
        if (!paid) {
            FusionLifecycleService.forceSplit(player, true);
            return false;
        }
        V090Data data = V090Data.getOrMigrate(player);
        String type = method.id();
        data.fusionRecovery = true;
        data.fusionPermanent = permanent;
        data.activeFusionMaster = partnerId;
        data.activeFusionMasterUuid = partnerUuid.toString();
        data.activeFusionRecipe = recipe.recipeId();
        data.activeFusionType = type;
        data.fusionPartnerName = partnerName;
        FusionPartnerProfile.Profile partnerProfile = FusionPartnerProfile.resolve(
                partnerId, partnerName, recipe.recipeId());
        data.fusionPartnerProfileId = partnerProfile.id();
        data.fusionPartnerForms = partnerProfile.forms();
        // A null mob type is stored as an empty string, and that string is what
        // FusionAbilityService.configure receives.
        data.fusionMobEntityType = mobEntityType == null ? "" : mobEntityType;
        FusionAbilityService.configure(data, partnerId, partnerName, data.fusionMobEntityType);
        configureAppearance(data, stats, recipe, type, player.m_20148_(), partnerUuid);
        data.fusionSecondaryRace = recipe.partnerRace();
        data.fusionSecondarySaiyanTail = false;
        data.nativeFusionParts = false;
        data.fusionScale = partnerScale(partnerId);
        data.fusionFormLevel = 0;
        data.fusionMaxForm = recipe.maxFusionForm();
        data.fusionCooldownEnd = permanent ? 0L : data.activeFusionEnd
                + V090Config.FUSION_COOLDOWN_TICKS.get();
        clearCutscene(data);
        V090Data.save(player, data);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
        V090Network.sync(player, data);
        FusionCompositionAuthority.refresh(player);
        player.m_9236_().m_5594_(null, player.m_20183_(), MainSounds.FUSION.get(),
                SoundSource.PLAYERS, 1.5f, method == FusionMethod.DANCE ? 1.0f : 1.15f);
        player.m_213846_(Component.m_237113_(capitalize(type) + " fusion started with "
                + partnerName + ". "
                + (permanent ? "The Demon/Glind Potara bond is permanent; "
                    + "only a Dragon wish can undo it. " : "")
                + "Move affinity: " + recipe.move() + ".")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    public static void requestForm(ServerPlayer player, boolean powerUp) {
        V090Data data = V090Data.getOrMigrate(player);
        // Only an active fusion with a named partner can change form.
        if (!data.fusionRecovery || data.activeFusionMaster.isEmpty()) {
            return;
        }
        // Powering down resets to the base tints saved by configureAppearance. A fusion already at
        // level 0 is left unchanged, with no message.
        if (!powerUp) {
            if (data.fusionFormLevel != 0) {
                data.fusionFormLevel = 0;
                data.fusionHairTint = data.fusionBaseHairTint;
                data.fusionEyeTint = data.fusionBaseEyeTint;
                saveAndSync(player, data);
                player.m_213846_(Component.m_237113_(
                        "Fusion returned to base. Spent fusion time is not restored.")
                        .m_130940_(ChatFormatting.YELLOW));
            }
            return;
        }
        // fusionMaxForm comes from the recipe's maxFusionForm. A maximum of 0 gives the no-form
        // message, and any other cap gives the Super Saiyan 2 message.
        if (data.fusionFormLevel >= data.fusionMaxForm) {
            deny(player, data.fusionMaxForm == 0
                    ? "This fusion partner does not grant a Saiyan form."
                    : "This fusion is capped at Super Saiyan 2.");
            return;
        }
        int next = data.fusionFormLevel + 1;
        // Level 1 costs 1200 and level 2 costs 3600, charged through chargeManualForm before the
        // level is raised.
        long penalty = next == 1 ? 1200L : 3600L;
        FusionLifecycleService.chargeManualForm(
                player, "master_fusion/ssj" + next, penalty);
        // Read again after chargeManualForm so that the form write starts from its stored result.
        data = V090Data.getOrMigrate(player);
        data.fusionFormLevel = next;
        data.fusionHairTint = next == 1 ? 0xf8d34a : 0xffe77a;
        data.fusionEyeTint = 0x3edcd4;
        saveAndSync(player, data);
        player.m_9236_().m_5594_(null, player.m_20183_(), MainSounds.TRANSFORM_ON.get(),
                SoundSource.PLAYERS, 1.2f, next == 1 ? 1.0f : 1.15f);
        player.m_213846_(Component.m_237113_("Fusion powered up to Super Saiyan "
                + next + (data.fusionPermanent
                ? "." : "; the fixed form timer cost was spent."))
                .m_130940_(ChatFormatting.GOLD));
    }

    public static void useTechnique(ServerPlayer player) {
        FusionAbilityService.use(player);
    }

    private static LivingEntity aimedTarget(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(3.0),
                hostile -> V090CombatRules.legalHostile(player, hostile))) {
            Vec3 delta = candidate.m_20191_().m_82399_().m_82546_(eye);
            double distance = delta.m_82553_();
            if (distance <= 0.0 || distance > range
                    || look.m_82526_(delta.m_82490_(1.0 / distance)) < 0.965
                    || !player.m_142582_(candidate)) {
                continue;
            }
            double score = distance + (1.0 - look.m_82526_(
                    delta.m_82490_(1.0 / distance))) * range * 8.0;
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    private static void applyTechniqueEffect(String effect, ServerPlayer player,
                                             LivingEntity target, StatsData stats) {
        switch (effect) {
            case "binding" -> target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, 60, 1));
            case "recovery" -> player.m_5634_(player.m_21233_() * 0.04f);
            case "drain" -> stats.getResources().addEnergy(
                    stats.getMaxEnergy() * 0.04f);
            default -> target.m_147240_(1.2, player.m_20185_() - target.m_20185_(),
                    player.m_20189_() - target.m_20189_());
        }
    }

    public static void revert(ServerPlayer player, boolean notify) {
        if (player == null) {
            return;
        }
        // A fusion with a lifecycle session id is handed to forceSplit, and none of the field
        // resets below run for it.
        V090Data lifecycleData = V090Data.getOrMigrate(player);
        if (!lifecycleData.fusionSessionId.isEmpty()) {
            FusionLifecycleService.forceSplit(player, false);
            return;
        }
        // Clears any pending dance or cutscene first, so their master lock is released too.
        cancelPreparation(player, false, "");
        Session session = SESSIONS.remove(player.m_20148_());
        if (session != null) {
            MASTER_LOCKS.remove(session.masterUuid, player.m_20148_());
        }
        V090Data data = V090Data.getOrMigrate(player);
        // changed is computed before the reset, so the notice is sent only if a fusion was
        // actually present and notify is set.
        boolean changed = data.fusionRecovery || !data.activeFusionMaster.isEmpty();
        data.fusionRecovery = false;
        data.fusionPermanent = false;
        data.activeFusionMaster = "";
        data.activeFusionMasterUuid = "";
        data.activeFusionRecipe = "";
        data.activeFusionLayer = "";
        data.activeFusionMask = "";
        data.activeFusionAccentLayer = "";
        data.activeFusionType = "";
        data.fusionMobEntityType = "";
        data.fusionAbilityId = "";
        data.fusionAbilityName = "";
        data.activeFusionEnd = 0L;
        data.fusionPrimaryTint = 0;
        data.fusionSecondaryTint = 0;
        data.fusionAccentTint = 0;
        data.fusionHairTint = 0;
        data.fusionHairPrimaryTint = 0;
        data.fusionHairSecondaryTint = 0;
        data.fusionEyeTint = 0;
        data.fusionBaseHairTint = 0;
        data.fusionBaseEyeTint = 0;
        data.fusionMasterHairPreset = 0;
        data.fusionSecondaryRace = "";
        data.fusionSecondarySaiyanTail = false;
        data.nativeFusionParts = false;
        data.fusionScale = 1.0f;
        data.fusionFormLevel = 0;
        data.fusionMaxForm = 0;
        saveAndSync(player, data);
        if (changed && notify) {
            player.m_213846_(Component.m_237113_("Fusion ended; your original appearance is restored.")
                    .m_130940_(ChatFormatting.YELLOW));
        }
    }

    public static void recoverOnLogin(ServerPlayer player) {
        // Dance and cutscene fields are always cleared at login, because their in-memory entries
        // did not survive.
        V090Data data = V090Data.getOrMigrate(player);
        clearDance(data);
        clearCutscene(data);
        V090Data.save(player, data);
        if (!data.fusionRecovery) {
            return;
        }
        // Fusions with a lifecycle session id are left as they are, for FusionLifecycleService to
        // handle.
        if (!data.fusionSessionId.isEmpty()) {
            return;
        }
        if (!data.fusionPermanent) {
            revert(player, false);
            return;
        }
        UUID masterUuid;
        try {
            masterUuid = UUID.fromString(data.activeFusionMasterUuid);
        } catch (IllegalArgumentException ignored) {
            masterUuid = new UUID(0L, 0L);
        }
        // Only permanent fusions reach this point. The restored session never ends by time because
        // endsAt is Long.MAX_VALUE, and tick never reverts it because permanent is true.
        SESSIONS.put(player.m_20148_(), new Session(player.m_20148_(), masterUuid,
                data.activeFusionMaster, "potara", Long.MAX_VALUE, Long.MAX_VALUE, true));
        saveAndSync(player, data);
    }

    /** Undoes a permanent Potara fusion through a Dragon wish. */
    public static int wishUnfuse(ServerPlayer player) {
        V090Data data = V090Data.getOrMigrate(player);
        // The lifecycle path is tried first. If it is refused, the player can still fall through
        // to the fusionRecovery check below.
        if (!data.fusionSessionId.isEmpty() && FusionLifecycleService.wishUnfuse(player)) {
            player.m_213846_(Component.m_237113_(
                    "The Dragon separated the permanent Potara fusion and restored every contributor.")
                    .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));
            return 1;
        }
        if (!data.fusionRecovery || !data.fusionPermanent) {
            player.m_213846_(Component.m_237113_(
                    "No permanent Potara bond was found.")
                    .m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        // The flag is cleared and saved before revert, so the flag is no longer set in storage
        // when the fields are reset.
        data.fusionPermanent = false;
        V090Data.save(player, data);
        revert(player, false);
        player.m_213846_(Component.m_237113_(
                "The Dragon separated the permanent Potara fusion and restored your original body.")
                .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));
        return 1;
    }

    private static void cancelPreparation(ServerPlayer player, boolean notify, String message) {
        // A player has at most one of these entries at a time. The master to unlock comes from the
        // dance if there is one, otherwise from the cutscene.
        Dance dance = DANCES.remove(player.m_20148_());
        Cutscene cutscene = CUTSCENES.remove(player.m_20148_());
        UUID master = dance != null ? dance.masterUuid
                : cutscene != null ? cutscene.masterUuid : null;
        if (master != null) {
            MASTER_LOCKS.remove(master, player.m_20148_());
        }
        if (cutscene != null && !cutscene.potaraPayment.isEmpty()) {
            // Each stored payment stack is copied with m_41777_. Whatever m_36054_ does not accept
            // goes to m_36176_.
            for (ItemStack refund : cutscene.potaraPayment) {
                ItemStack returned = refund.m_41777_();
                if (!player.m_150109_().m_36054_(returned)) {
                    player.m_36176_(returned, false);
                }
            }
        }
        // The persisted fields are cleared and the message shown only when something was actually
        // cancelled. An empty message is never sent.
        if (dance != null || cutscene != null) {
            V090Data data = V090Data.getOrMigrate(player);
            clearDance(data);
            clearCutscene(data);
            saveAndSync(player, data);
            if (notify && !message.isEmpty()) {
                deny(player, message);
            }
        }
    }

    private static void clearDance(V090Data data) {
        data.fusionDanceSequence = "";
        data.fusionDanceProgress = 0;
        data.fusionDanceDeadline = 0L;
        data.fusionDanceMaster = "";
    }

    private static void clearCutscene(V090Data data) {
        data.fusionCutsceneType = "";
        data.fusionCutsceneMasterUuid = "";
        data.fusionCutsceneStart = 0L;
        data.fusionCutsceneEnd = 0L;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used. Each loop goes over a copy of the map values because
        // cancelPreparation, activate and revert remove entries during the pass.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        long current = server.m_129783_().m_46467_();
        for (Dance dance : new HashSet<>(DANCES.values())) {
            if (current <= dance.deadline) {
                continue;
            }
            // If the owner is offline, the entry and its lock are dropped directly, since
            // cancelPreparation needs a player.
            ServerPlayer player = server.m_6846_().m_11259_(dance.playerUuid);
            if (player != null) {
                cancelPreparation(player, true,
                        "The Fusion Dance timing window expired.");
            } else {
                DANCES.remove(dance.playerUuid);
                MASTER_LOCKS.remove(dance.masterUuid, dance.playerUuid);
            }
        }

        for (Cutscene cutscene : new HashSet<>(CUTSCENES.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(cutscene.playerUuid);
            if (player == null) {
                CUTSCENES.remove(cutscene.playerUuid);
                MASTER_LOCKS.remove(cutscene.masterUuid, cutscene.playerUuid);
                continue;
            }
            Entity master = player.m_284548_().m_8791_(cutscene.masterUuid);
            // A cutscene is cancelled if the master is gone or dead, if the player is ineligible,
            // or if they drift beyond twice FUSION_RANGE. A range of 6 allows up to 12 blocks,
            // compared as 144.
            if (!(master instanceof MastersEntity living) || !living.m_6084_()
                    || player.m_20280_(living) > square(
                            V090Config.FUSION_RANGE.get() * 2.0)
                    || !isEligibleState(player,
                            V090Data.getOrMigrate(player))) {
                cancelPreparation(player, true,
                        "Fusion was interrupted before the merge completed.");
                continue;
            }
            // Both fighters get a zero vector through m_20256_ each tick, and the player's
            // f_19864_ is set.
            player.m_20256_(Vec3.f_82478_);
            living.m_20256_(Vec3.f_82478_);
            player.f_19864_ = true;
            // Each angle is atan2 of the horizontal offset minus 90 degrees, with the offset
            // reversed for the master. For dx 1 and dz 0 that gives -90 and 90, always 180 apart.
            double dx = living.m_20185_() - player.m_20185_();
            double dz = living.m_20189_() - player.m_20189_();
            player.m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
            living.m_146922_((float) (Math.toDegrees(Math.atan2(-dz, -dx)) - 90.0));
            living.m_5616_(living.m_146908_());
            // activate runs on the first tick at or after endsAt. It is still called after the
            // movement steps above, so those steps apply on the final tick as well.
            if (current >= cutscene.endsAt) {
                activate(player, cutscene);
            }
        }

        for (Session session : new HashSet<>(SESSIONS.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(session.playerUuid);
            if (player == null) {
                SESSIONS.remove(session.playerUuid);
                MASTER_LOCKS.remove(session.masterUuid, session.playerUuid);
                continue;
            }
            // Permanent sessions are never reverted here. Other sessions revert with a notice when
            // they expire or the player becomes ineligible.
            if (!session.permanent && (current >= session.endsAt
                    || !isEligibleState(
                            player, V090Data.getOrMigrate(player)))) {
                revert(player, true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingHurtEvent event) {
        // Runs at LOWEST priority and skips cancelled events, so it scales the amount other
        // listeners have already set.
        if (event.isCanceled()) {
            return;
        }

        Entity source = event.getSource().m_7639_();
        float amount = event.getAmount();
        // Example: 10 damage with FUSION_DAMAGE_MULTIPLIER 1.5 and form multiplier 1.2 at form 2
        // gives 10 × 1.5 × 1.44 = 21.6. If the target is fused too, FUSION_INCOMING_MULTIPLIER is
        // applied on top.
        if (source instanceof Player fused
                && !V090Data.getOrMigrate(fused).activeFusionMaster.isEmpty()) {
            amount *= V090Config.FUSION_DAMAGE_MULTIPLIER.get().floatValue();
            int form = V090Data.getOrMigrate(fused).fusionFormLevel;
            amount *= (float) Math.pow(
                    V090Config.FUSION_FORM_DAMAGE_MULTIPLIER.get(), form);
        }
        if (event.getEntity() instanceof Player target
                && !V090Data.getOrMigrate(target).activeFusionMaster.isEmpty()) {
            amount *= V090Config.FUSION_INCOMING_MULTIPLIER.get().floatValue();
        }
        // Negative results from the configured multipliers are raised to 0.
        event.setAmount(Math.max(0.0f, amount));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A permanent fusion keeps its persisted data, and only the in-memory session is dropped
        // for recoverOnLogin to rebuild. Anything else is reverted silently.
        if (event.getEntity() instanceof ServerPlayer player) {
            V090Data data = V090Data.getOrMigrate(player);
            if (data.fusionPermanent) {
                SESSIONS.remove(player.m_20148_());
            } else {
                revert(player, false);
            }
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !V090Data.getOrMigrate(player).fusionPermanent) {
            revert(player, true);
        }
    }

    @SubscribeEvent
    public static void teleport(EntityTeleportEvent event) {
        // Unlike the dimension handler, this one first requires isActive, so teleports of unfused
        // players leave their data untouched.
        if (event.getEntity() instanceof ServerPlayer player
                && isActive(player) && !V090Data.getOrMigrate(player).fusionPermanent) {
            revert(player, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Runs at LOWEST priority. A permanent bond survives death.
        if (event.getEntity() instanceof ServerPlayer player
                && !V090Data.getOrMigrate(player).fusionPermanent) {
            revert(player, false);
        }
    }

    @SubscribeEvent
    public static void serverStopping(ServerStoppingEvent event) {
        // The union of all three maps covers players in a session, a dance or a cutscene.
        // Permanent fusions are left stored before the maps and locks are cleared.
        Set<UUID> players = new HashSet<>();
        players.addAll(SESSIONS.keySet());
        players.addAll(DANCES.keySet());
        players.addAll(CUTSCENES.keySet());
        for (UUID id : players) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(id);
            if (player != null && !V090Data.getOrMigrate(player).fusionPermanent) {
                revert(player, false);
            }
        }
        SESSIONS.clear();
        DANCES.clear();
        CUTSCENES.clear();
        MASTER_LOCKS.clear();
        V090DialogueTracker.clear();
    }

    private static void saveAndSync(ServerPlayer player, V090Data data) {
        // Saves first, then m_6210_, then the network sync, then the composition refresh; every
        // state change in this class that needs a client update goes through this order.
        V090Data.save(player, data);
        player.m_6210_();
        V090Network.sync(player, data);
        FusionCompositionAuthority.refresh(player);
    }

    private static int parseColor(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // Strips '#', parses as hex and keeps the low 24 bits, so "#FF8800" gives 0xFF8800.
            // Null or unparsable input, such as eight hex digits above the int range, returns the
            // fallback.
            return Integer.parseInt(value.replace("#", ""), 16) & 0xffffff;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    static int blend(int first, int second, float amount) {
        // amount is clamped to 0..1 and each channel is mixed separately. blend(0xFF0000,
        // 0x0000FF, 0.5f) rounds 127.5 to 128 per channel, giving 0x800080.
        float t = Math.max(0.0f, Math.min(1.0f, amount));
        int r = Math.round(((first >>> 16) & 0xff) * (1.0f - t)
                + ((second >>> 16) & 0xff) * t);
        int g = Math.round(((first >>> 8) & 0xff) * (1.0f - t)
                + ((second >>> 8) & 0xff) * t);
        int b = Math.round((first & 0xff) * (1.0f - t)
                + (second & 0xff) * t);
        return (r << 16) | (g << 8) | b;
    }

    static float partnerScale(String partnerId) {
        String id = V090Data.normalizeId(partnerId);
        // Matches on a substring after normalizeId, so any id containing "krillin" or "kuririn"
        // gets 0.88 and all others get 1.0.
        return id.contains("krillin") || id.contains("kuririn") ? 0.88f : 1.0f;
    }

    private static long now(ServerPlayer player) {
        // Same clock that tick reads, so the deadlines and end times set here compare directly
        // with it.
        return player.f_8924_.m_129783_().m_46467_();
    }

    private static double square(double value) {
        return value * value;
    }

    private static String capitalize(String value) {
        // Only the first character changes: "arm_band" becomes "Arm_band".
        return value.isEmpty() ? value
                : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    private static String potaraLayer(String original, String suffix) {
        // "a/fusion/potara/x.png" with "_tint.png" becomes "a/fusion/potara/x_tint.png". For any
        // other path, the base suffix returns the input unchanged, and the mask suffix returns the
        // fixed mask texture.
        if (original != null && original.contains("/fusion/potara/") && original.endsWith(".png")) {
            return original.substring(0, original.length() - 4) + suffix;
        }
        return "_base.png".equals(suffix) ? original
                : "noeabosses:textures/entity/fusion_marks_mask.png";
    }

    private static void deny(Player player, String message) {
        // The message is stored in fusionValidationError and saved before the red chat line. The
        // network sync runs only for a ServerPlayer.
        V090Data data = V090Data.getOrMigrate(player);
        data.fusionValidationError = message;
        V090Data.save(player, data);
        if (player instanceof ServerPlayer serverPlayer) V090Network.sync(serverPlayer, data);
        player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
    }

    /**
     * Result of a passed validate, giving the start methods the live master entity, its roster id
     * and the player's data read during validation.
     */
    private record Request(MastersEntity master, String masterId, V090Data data) {
    }

    /**
     * progress counts the correct steps so far, and deadline uses the same clock as now().
     */
    private record Dance(UUID playerUuid, UUID masterUuid, String masterId,
                         String sequence, int progress, long deadline) {
    }

    /**
     * potaraPayment holds stacks that cancelPreparation hands back to the player when the cutscene
     * is cancelled.
     */
    private record Cutscene(UUID playerUuid, UUID masterUuid, String masterId,
                            String type, long endsAt, List<ItemStack> potaraPayment) {
    }

    /**
     * endsAt and baseDuration use the now() clock. A permanent session is never reverted by tick.
     */
    private record Session(UUID playerUuid, UUID masterUuid, String masterId, String type,
                           long endsAt, long baseDuration, boolean permanent) {
    }
}
