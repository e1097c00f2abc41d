/*
 * Runs the server side of the Fusion Expert service for the Bulma entity and the fusion machine
 * block. It sends the client its unlocked fighter and mob lists, checks start requests, and can
 * build an arm band. A valid two-way request becomes a per-player Pending entry plus a broadcast
 * START scene, and the server tick commits the virtual fusion once at the scene's commit time. The
 * static maps PENDING and DIAGNOSTIC_SCENES are keyed by player UUID and hold at most one entry
 * per player each. Logout, death and dimension-change events cancel them, and server stop wipes
 * all state.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.FusionExpertBulmaEntity;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class FusionExpertService {
    public static final String BUILD_BAND_ACTION = "build_band";
    /**
     * Caps both catalogs sent to the client, the fighter ids and the mob ids, at this many
     * entries.
     */
    private static final int MAX_CATALOG = 4096;
    /**
     * 12 blocks squared; it is compared against squared distances, so no square root is needed.
     */
    private static final double SERVICE_RANGE_SQR = 144D;
    /**
     * Holds at most one two-way formation per player. The entry stays after commit until the
     * scene's end time, so start() keeps refusing new requests for the whole scene.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Holds preview-only scenes started by startPresentationTest; these never call the fusion
     * commit.
     */
    private static final Map<UUID, DiagnosticScene> DIAGNOSTIC_SCENES = new HashMap<>();
    /**
     * Filled lazily by registeredMobIds and reset on server stop. An empty list means not yet
     * built, so a registry that yields no catalog mobs is rescanned on every call.
     */
    private static List<String> cachedMobCatalog = List.of();

    /**
     * Refuses silently when the expert is dead or more than 12 blocks away. It sends the entity id
     * with a zero position, and that exact packet shape is what buildBand later accepts.
     */
    public static void openFromExpert(ServerPlayer player, FusionExpertBulmaEntity expert) {
        if (player == null || expert == null || !expert.m_6084_()
                || player.m_20280_(expert) > SERVICE_RANGE_SQR) return;
        V090Network.openFusionExpert(player, expert.m_19879_(), 0L, unlockedFighters(player), registeredMobIds(player));
    }

    /**
     * Entity id -1 sends validSource down the machine path, and the block position is packed into
     * a long that validSource unpacks.
     */
    public static void openFromMachine(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !validMachine(player, pos)) return;
        V090Network.openFusionExpert(player, -1, pos.m_121878_(), unlockedFighters(player), registeredMobIds(player));
    }

    /**
     * The checks run in a fixed order. Each denial records the error and stops, so a request that
     * fails early never reaches the cooldown, stats or payment checks.
     */
    public static void start(ServerPlayer player, StartFusionExpertPacket packet) {
        // Overworld game time is the clock here and in tick(), so the scene's commit and end times
        // compare on the same timeline.
        long now = player.f_8924_.m_129783_().m_46467_();
        // The request gate runs before anything else, so rejected or replayed sequences are
        // dropped without any chat message.
        if (!V090RequestGate.accept(player.m_20148_(), packet.sequence(), now, 8)) return;
        if (PENDING.containsKey(player.m_20148_())) {
            deny(player, "Fusion Expert request ignored: formation is already in progress.");
            return;
        }
        if (!validSource(player, packet.sourceEntityId(), packet.sourcePos())) {
            deny(player, "Fusion Expert request expired: return within 12 blocks of Bulma or her machine.");
            return;
        }
        // Band building branches off after the source check but before the cooldown and
        // fusion-state checks, so it works during a cooldown.
        if (BUILD_BAND_ACTION.equals(packet.method())) { buildBand(player, packet); return; }

        V090Data data = V090Data.getOrMigrate(player);
        if (now < data.fusionCooldownEnd) {
            // Ticks are rounded up to whole seconds: 21 ticks left gives (21+19)/20 = 2, 20 ticks
            // gives 1, and 1 tick gives 1.
            deny(player, "Fusion Expert validation failed for " + player.m_7755_().getString()
                    + ": cooldown has " + ((data.fusionCooldownEnd - now + 19L) / 20L) + " second(s) remaining.");
            return;
        }
        if (MasterFusionService.isActive(player)
                || !MasterFusionService.isEligibleState(player, data)) {
            deny(player, "Fusion Expert validation failed for " + player.m_7755_().getString()
                    + ": leave Fusion, sleep, spectator, mounted, absorption, sparring, Grab, or Fly Clash state.");
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getStatus().isFused()) {
            deny(player, "Fusion Expert validation failed for " + player.m_7755_().getString()
                    + ": DMZ stats are unavailable or already fused.");
            return;
        }
        FusionMethod method = strictMethod(packet.method());
        if (method == null) {
            deny(player, "Fusion Expert validation failed: choose Dance, Potara, Arm Band, or Five-way Ultra.");
            return;
        }
        // Five-way skips partner resolution and the Pending scene entirely and hands the four
        // fighters straight to the lifecycle service.
        if (method == FusionMethod.FIVE_WAY) {
            List<SparringRoster.Fighter> fighters = resolveFiveWayFighters(player, packet.fiveWayFighterIds());
            // An empty list means resolveFiveWayFighters has already rejected the request.
            if (fighters.isEmpty()) return;
            // f_35937_ is the instant-build ability flag; with it set, the arm-band requirement is
            // waived here.
            if (!player.m_150110_().f_35937_ && !FusionArmBandItem.isEquipped(player)) {
                deny(player, "Five-way Ultra validation failed for " + player.m_7755_().getString()
                        + ": equip one Fusion Arm Band; Bulma supplies the four virtual counterparts.");
                return;
            }
            FusionLifecycleService.beginSoloExpertFiveWay(player, fighters, false);
            return;
        }
        ResolvedPartner partner = resolvePartner(player, packet.partnerKind(), packet.partnerId(), method);
        // Null means resolvePartner has already reported the reason.
        if (partner == null) return;
        if (method.sameRaceRequired() && !MasterFusionService.danceRacesMatch(
                stats.getCharacter().getRace(), partner.recipe().partnerRace())) {
            deny(player, "Fusion Dance rejected for " + partner.name()
                    + ": Dance requires matching races (" + stats.getCharacter().getRace()
                    + " vs " + partner.recipe().partnerRace()
                    + "). Use Potara or an Arm Band for this pairing.");
            return;
        }
        if (method == FusionMethod.POTARA && !MasterFusionService.hasMasterPotara(player)) {
            deny(player, "Potara validation failed for " + player.m_7755_().getString()
                    + ": wear one DMZ Pothala earring and carry its matching counterpart for "
                    + partner.name() + ".");
            return;
        }
        // The band must be equipped even with instant build. Only the spare band carried for the
        // partner is waived.
        if (method == FusionMethod.ARM_BAND && (!FusionArmBandItem.isEquipped(player)
                || (!player.m_150110_().f_35937_
                    && FusionArmBandItem.countInventoryBands(player) < 1))) {
            deny(player, "Arm-band validation failed for " + player.m_7755_().getString()
                    + ": equip one Fusion Arm Band and carry a second band for " + partner.name() + ".");
            return;
        }

        // The scene plays as Potara or Dance only, and an arm-band fusion is shown as a Dance with
        // a virtual band on the partner.
        FusionMethod presentationMethod = presentationMethod(method);
        // The packet sequence, read as unsigned, becomes the scene's request key.
        ExpertScene scene = ExpertScene.capture(player, partner, presentationMethod,
                method == FusionMethod.ARM_BAND, Integer.toUnsignedLong(packet.sequence()), now);
        Pending pending = new Pending(player.m_20148_(), packet.sourceEntityId(), packet.sourcePos(),
                partner, method, scene, false);
        // Stored before the scene is sent, so a second request in the same tick is already refused
        // at the containsKey check.
        PENDING.put(player.m_20148_(), pending);
        // Any earlier cutscene fields and validation error are cleared before the new state is
        // saved and synced.
        data.fusionCutsceneType = ""; data.fusionCutsceneMasterUuid = "";
        data.fusionCutsceneStart = 0L; data.fusionCutsceneEnd = 0L;
        data.fusionConsentState = "Fusion Expert virtual partner accepted";
        data.fusionValidationError = "";
        V090Data.save(player, data); V090Network.sync(player, data);
        V090Network.fusionScene(player.f_8924_, scene.packet());
        // Nothing is paid or fused yet. tick() performs the single commit when the game time
        // reaches the scene's commit time.
        player.m_213846_(Component.m_237113_(methodLabel(method) + " formation committed with "
                + partner.name() + ". The server will commit exactly once at the contact cue.")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
    }

    /**
     * Returns a partner that is fully checked for the chosen method, or null after a denial.
     * Fighters need story unlock, method support and sparring wins, while mobs need a parsable id,
     * a non-MISC registration outside the two excluded namespaces, and a living entity model.
     */
    private static ResolvedPartner resolvePartner(ServerPlayer player, String kind, String rawId,
            FusionMethod method) {
        // The normalized id is used for lookups, but messages echo the raw id, trimmed by
        // safeLabel.
        String id = V090Data.normalizeId(rawId);
        if ("fighter".equalsIgnoreCase(kind)) {
            SparringRoster.Fighter fighter = FusionRoster.get(id);
            if (fighter == null || !TournamentStoryProgress.isUnlocked(player, fighter)) {
                deny(player, "Fusion Expert rejected fighter '" + safeLabel(rawId)
                        + "': that story opponent has not been unlocked on this save.");
                return null;
            }
            if (!FusionFighterSupportPolicy.supported(fighter, method)) {
                deny(player, "Fusion Expert rejected " + fighter.name()
                        + ": Fusion anatomy is not yet supported for this fighter.");
                return null;
            }
            if (!MasterFusionService.requireSparringWins(player, fighter.id())) return null;
            // Name-based, so the same fighter always maps to the same virtual UUID across requests
            // and restarts.
            UUID uuid = virtualUuid("fighter", fighter.id());
            return new ResolvedPartner("fighter", fighter.id(),
                    FusionPartnerNamePolicy.name(fighter), uuid, MasterFusionRecipes.forFighter(fighter),
                    "", fighter.entityType(), fighter.style());
        }
        if ("mob".equalsIgnoreCase(kind)) {
            final ResourceLocation key;
            // ResourceLocation.parse throws on malformed ids, and that case becomes a denial
            // instead of an error.
            try { key = ResourceLocation.parse(id); }
            catch (RuntimeException ignored) {
                deny(player, "Fusion Expert rejected mob '" + safeLabel(rawId) + "': invalid entity id.");
                return null;
            }
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
            if (!isAllowedMob(key, type)) {
                deny(player, "Fusion Expert rejected mob '" + key
                        + "': it is not a registered living mob model.");
                return null;
            }
            if (!isCatalogMob(key, type)) {
                deny(player, "Fusion Expert rejected mob '" + key
                        + "': Dragon Mine Z/Noea fighters belong in the unlocked Story Fighters roster.");
                return null;
            }
            // A throwaway entity is created only to test that the type has a living model, and it
            // is discarded on both branches.
            Entity probe = type.m_20615_(player.m_284548_());
            if (!(probe instanceof LivingEntity)) {
                if (probe != null) probe.m_146870_();
                deny(player, "Fusion Expert rejected mob '" + key
                        + "': it has no living model to merge.");
                return null;
            }
            probe.m_146870_();
            String name = type.m_20676_().getString();
            // For mobs the registry key string is stored twice, as the id and as mobEntityType;
            // fighters pass an empty mobEntityType.
            return new ResolvedPartner("mob", key.toString(), name,
                    virtualUuid("mob", key.toString()), MasterFusionRecipes.forMob(key), key.toString(), key, "");
        }
        deny(player, "Fusion Expert rejected the request: partner kind must be fighter or mob.");
        return null;
    }

    /**
     * Requires exactly four distinct, unlocked and supported fighters with enough sparring wins.
     * It returns an immutable list in selection order, or an empty list once any check fails.
     */
    private static List<SparringRoster.Fighter> resolveFiveWayFighters(ServerPlayer player,
            List<String> rawIds) {
        if (rawIds == null || rawIds.size() != 4) {
            deny(player, "Five-way Ultra validation failed: select exactly four unlocked Story Fighters; found "
                    + (rawIds == null ? 0 : rawIds.size()) + ". Mobs are not eligible.");
            return List.of();
        }
        // Used only to detect duplicates after normalization; order comes from the result list.
        LinkedHashSet<String> distinct = new LinkedHashSet<>();
        ArrayList<SparringRoster.Fighter> result = new ArrayList<>(4);
        for (String raw : rawIds) {
            String id = V090Data.normalizeId(raw);
            if (!distinct.add(id)) {
                deny(player, "Five-way Ultra validation failed: fighter '" + safeLabel(raw)
                        + "' was selected more than once.");
                return List.of();
            }
            SparringRoster.Fighter fighter = FusionRoster.get(id);
            if (fighter == null || !TournamentStoryProgress.isUnlocked(player, fighter)) {
                deny(player, "Five-way Ultra rejected fighter '" + safeLabel(raw)
                        + "': only unlocked Story Fighters can be selected; mobs and locked fighters are excluded.");
                return List.of();
            }
            if (!FusionFighterSupportPolicy.supported(fighter)) {
                deny(player, "Five-way Ultra rejected " + fighter.name()
                        + ": Fusion anatomy is not yet supported for this fighter.");
                return List.of();
            }
            if (!MasterFusionService.requireSparringWins(player, fighter.id())) return List.of();
            result.add(fighter);
        }
        return List.copyOf(result);
    }

    /**
     * Runs once per server tick at END phase and returns at once when nothing is tracked.
     * Diagnostics run first, then a copy of the pending values is walked so entries can be removed
     * or replaced inside the loop.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || (PENDING.isEmpty() && DIAGNOSTIC_SCENES.isEmpty())) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        tickDiagnostics(server, now);
        for (Pending pending : new HashSet<>(PENDING.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(pending.playerUuid());
            // The two-argument remove drops the entry only if it is still this same Pending.
            if (player == null) { PENDING.remove(pending.playerUuid(), pending); continue; }
            // A committed entry only waits for the end time and then sends COMPLETE. It is not
            // revalidated, because the fusion has already happened.
            if (pending.committed()) {
                if (now >= pending.scene().packet().endsAt()) {
                    PENDING.remove(player.m_20148_(), pending);
                    V090Network.fusionScene(server, pending.scene().packet().withPhase(
                            FusionSceneS2CPacket.Phase.COMPLETE));
                    clearPresentation(player);
                }
                continue;
            }
            // Before commit, the source and the player's state are checked again every tick, so
            // walking out of range or entering an ineligible state cancels the formation.
            if (!validSource(player, pending.sourceEntityId(), pending.sourcePos())
                    || !MasterFusionService.isEligibleState(player, V090Data.getOrMigrate(player))) {
                cancel(player, "Fusion Expert formation interrupted: participant or service source became invalid.");
                continue;
            }
            // Motion is zeroed each waiting tick to hold the player in place, and f_19864_ is set
            // alongside it.
            player.m_20256_(Vec3.f_82478_);
            player.f_19864_ = true;
            // For example, with a commit time of 1060, the ticks at 1058 and 1059 only hold the
            // player, and 1060 performs the commit.
            if (now < pending.scene().packet().commitAt()) continue;
            boolean committed = MasterFusionService.commitVirtualFusion(player, pending.partner().uuid(),
                    pending.partner().id(), pending.partner().name(), pending.partner().recipe(),
                    pending.method(), pending.partner().mobEntityType());
            // The commit can still fail at this point; the scene is then sent as CANCELLED and the
            // player's cutscene fields are cleared.
            if (!committed) {
                PENDING.remove(player.m_20148_(), pending);
                V090Network.fusionScene(server, pending.scene().packet().withPhase(
                        FusionSceneS2CPacket.Phase.CANCELLED));
                clearPresentation(player);
                deny(player, "Fusion Expert commit failed safely: payment or participant state changed during formation.");
                continue;
            }
            Pending committedPending = pending.withCommitted();
            // Swapped only if the map still holds this exact entry, and the committed copy then
            // takes the branch above on later ticks.
            PENDING.replace(player.m_20148_(), pending, committedPending);
            V090Network.fusionScene(server, pending.scene().packet().withPhase(
                    FusionSceneS2CPacket.Phase.COMMITTED));
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // An empty message makes cancel() clean up without sending any chat text.
        if (event.getEntity() instanceof ServerPlayer player) cancel(player, "");
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player,
                "Fusion Expert formation canceled: participant changed dimension.");
    }
    @SubscribeEvent public static void death(LivingDeathEvent event) {
        // Only player deaths matter; other living deaths fail the instanceof check.
        if (event.getEntity() instanceof ServerPlayer player) cancel(player, "");
    }
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        // Wipes all static state so a server started later in the same process begins empty and
        // rebuilds the mob catalog.
        PENDING.clear();
        DIAGNOSTIC_SCENES.clear();
        cachedMobCatalog = List.of();
    }

    /**
     * Keeps fighters that are supported, story-unlocked and NPC-fusion-unlocked, lets
     * FusionPartnerNamePolicy.catalog process the list, then maps the result to ids, capped at
     * MAX_CATALOG.
     */
    static List<String> unlockedFighters(ServerPlayer player) {
        V090Data data = V090Data.getOrMigrate(player);
        return FusionPartnerNamePolicy.catalog(FusionRoster.all().stream()
                .filter(FusionFighterSupportPolicy::supported)
                .filter(fighter -> TournamentStoryProgress.isUnlocked(player, fighter))
                .filter(fighter -> NpcFusionEligibility.unlocked(data, fighter.id())).toList())
                .stream().map(SparringRoster.Fighter::id).limit(MAX_CATALOG).toList();
    }

    /**
     * The player is used only to supply a level for probe entities; the result is shared by all
     * players until server stop.
     */
    static List<String> registeredMobIds(ServerPlayer player) {
        if (!cachedMobCatalog.isEmpty()) return cachedMobCatalog;
        ArrayList<String> ids = new ArrayList<>();
        for (ResourceLocation key : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
            if (!isCatalogMob(key, type)) continue;
            Entity probe = null;
            // Types whose creation throws are skipped, and the finally block discards every probe
            // that was created.
            try {
                probe = type.m_20615_(player.m_284548_());
                if (probe instanceof LivingEntity) ids.add(key.toString());
            } catch (RuntimeException ignored) { }
            finally { if (probe != null) probe.m_146870_(); }
        }
        // Sorted before truncation, so the cap keeps the alphabetically first ids.
        ids.sort(Comparator.naturalOrder());
        cachedMobCatalog = List.copyOf(ids.subList(0, Math.min(MAX_CATALOG, ids.size())));
        return cachedMobCatalog;
    }

    static boolean isAllowedMob(ResourceLocation id, EntityType<?> type) {
        // Null-safe, and rejects every type in the MISC category.
        return id != null && type != null && type.m_20674_() != MobCategory.MISC;
    }

    /**
     * Excludes the dragonminez and noeabosses namespaces, whose fighters are offered through the
     * story roster.
     */
    static boolean isCatalogMob(ResourceLocation id, EntityType<?> type) {
        if (!isAllowedMob(id, type)) return false;
        return !"dragonminez".equals(id.m_135827_())
                && !"noeabosses".equals(id.m_135827_());
    }

    /**
     * A non-negative entity id means the request came from Bulma, which must be alive and within
     * range in the player's current level; otherwise the stored long is decoded back to a machine
     * position.
     */
    private static boolean validSource(ServerPlayer player, int entityId, long sourcePos) {
        if (entityId >= 0) {
            Entity entity = player.m_9236_().m_6815_(entityId);
            return entity instanceof FusionExpertBulmaEntity expert && expert.m_6084_()
                    && player.m_20280_(expert) <= SERVICE_RANGE_SQR;
        }
        return validMachine(player, BlockPos.m_122022_(sourcePos));
    }

    /**
     * The block at the position must still be the fusion machine, and the distance is measured to
     * the block's center (+0.5 on each axis).
     */
    private static boolean validMachine(ServerPlayer player, BlockPos pos) {
        return player.m_284548_().m_8055_(pos).m_60713_(FusionExpertContent.FUSION_MACHINE.get())
                && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D,
                pos.m_123343_() + 0.5D) <= SERVICE_RANGE_SQR;
    }

    /**
     * The packet must look like a Bulma request: a real entity id, a zero position, and blank
     * partner fields after safeLabel (so whitespace counts as blank) with no five-way ids.
     */
    private static void buildBand(ServerPlayer player, StartFusionExpertPacket packet) {
        if (packet.sourceEntityId() < 0 || packet.sourcePos() != 0L || !safeLabel(packet.partnerKind()).isEmpty()
                || !safeLabel(packet.partnerId()).isEmpty() || !packet.fiveWayFighterIds().isEmpty()) {
            deny(player, "Fusion Band build rejected: this service is available from Fusion Expert Bulma only.");
            return;
        }
        if (!player.m_150110_().f_35937_) {
            // All three materials are checked before any is taken, so a failed check removes
            // nothing.
            if (!hasMaterial(player, Items.f_42416_, 5) || !hasMaterial(player, Items.f_42415_, 1)
                    || !hasMaterial(player, Items.f_41904_, 1)) {
                deny(player, "Fusion Expert Bulma needs 5 Iron Ingots, 1 Diamond, and 1 Glass Block.");
                return;
            }
            consumeMaterial(player, Items.f_42416_, 5); consumeMaterial(player, Items.f_42415_, 1);
            // Marks the inventory changed after the stacks are shrunk in place.
            consumeMaterial(player, Items.f_41904_, 1); player.m_150109_().m_6596_();
        }
        ItemStack band = new ItemStack(WaifuItems.FUSION_ARM_BAND.get());
        // If the inventory cannot take the band, it is dropped at the player instead.
        if (!player.m_36356_(band)) player.m_36176_(band, false);
        player.m_213846_(Component.m_237113_("Fusion Expert Bulma built a Fusion Arm Band.")
                .m_130940_(ChatFormatting.AQUA));
    }

    /**
     * Sums matching stacks in the main inventory list and returns as soon as the total reaches the
     * requirement: stacks of 3 and 4 with 5 required return true at the second stack.
     */
    private static boolean hasMaterial(ServerPlayer player, Item item, int required) {
        int found = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) found += stack.m_41613_();
            if (found >= required) return true;
        }
        return false;
    }

    /**
     * Shrinks matching stacks in inventory order. With 5 required from stacks of 3 and 4, it takes
     * 3 and then 2, leaving 2. Callers check hasMaterial first.
     */
    private static void consumeMaterial(ServerPlayer player, Item item, int required) {
        int remaining = required;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item) && !stack.m_41619_()) {
                int removed = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(removed);
                remaining -= removed;
                if (remaining == 0) return;
            }
        }
    }

    private static FusionMethod strictMethod(String raw) {
        // Null becomes empty and matches no method; otherwise matching is case-insensitive after
        // trimming, against each method's exact id.
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (FusionMethod method : FusionMethod.values()) if (method.id().equals(value)) return method;
        return null;
    }

    private static UUID virtualUuid(String kind, String id) {
        // A name-based (type 3) UUID over a fixed prefix plus kind and id. The "test" kind used by
        // previews therefore never collides with a real fighter's UUID.
        return UUID.nameUUIDFromBytes(("noeabosses:fusion_expert:" + kind + ":" + id)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Removes both a pending and a diagnostic scene. It does nothing if neither exists, sends
     * CANCELLED for each one removed, and posts the message only when it is not blank.
     */
    private static void cancel(ServerPlayer player, String message) {
        Pending pending = PENDING.remove(player.m_20148_());
        DiagnosticScene diagnostic = DIAGNOSTIC_SCENES.remove(player.m_20148_());
        if (pending == null && diagnostic == null) return;
        if (pending != null) V090Network.fusionScene(player.f_8924_, pending.scene().packet().withPhase(
                FusionSceneS2CPacket.Phase.CANCELLED));
        if (diagnostic != null) V090Network.fusionScene(player.f_8924_, diagnostic.packet().withPhase(
                FusionSceneS2CPacket.Phase.CANCELLED));
        clearPresentation(player);
        if (!message.isBlank()) deny(player, message);
    }

    /**
     * Resets only the cutscene fields; the validation error and consent state are left as they
     * are.
     */
    private static void clearPresentation(ServerPlayer player) {
        V090Data data = V090Data.getOrMigrate(player);
        data.fusionCutsceneType = ""; data.fusionCutsceneMasterUuid = "";
        data.fusionCutsceneStart = 0L; data.fusionCutsceneEnd = 0L;
        V090Data.save(player, data); V090Network.sync(player, data);
    }

    /**
     * Records the message as the player's validation error, persists and syncs it, then shows it
     * in red chat.
     */
    private static void deny(ServerPlayer player, String message) {
        V090Data data = V090Data.getOrMigrate(player);
        data.fusionValidationError = message;
        V090Data.save(player, data); V090Network.sync(player, data);
        player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
    }
    private static String methodLabel(FusionMethod method) {
        // A switch expression over the enum with no default, so adding a FusionMethod constant
        // requires a case here.
        return switch (method) {
            case DANCE -> "Fusion Dance"; case POTARA -> "Potara";
            case ARM_BAND -> "Arm Band"; case FIVE_WAY -> "Five-way Arm Band";
            case BEETLE -> "Beetle Fusion";
        };
    }

    /**
     * Removes line breaks, trims, and caps text at 64 characters before it is echoed in chat; null
     * gives an empty string.
     */
    private static String safeLabel(String value) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() > 64 ? clean.substring(0, 64) : clean;
    }

    /** Plays a fusion scene preview with a virtual partner without committing a real fusion. */
    static boolean startPresentationTest(ServerPlayer player, FusionMethod requestedMethod) {
        // Refused while either a real formation or another preview is tracked for the player.
        if (player == null || PENDING.containsKey(player.m_20148_())
                || DIAGNOSTIC_SCENES.containsKey(player.m_20148_())) return false;
        FusionMethod method = requestedMethod == FusionMethod.POTARA
                ? FusionMethod.POTARA : FusionMethod.DANCE;
        // Always uses this one roster fighter, with no unlock or sparring check, since nothing is
        // committed.
        SparringRoster.Fighter fighter = FusionRoster.get("trunks_future");
        if (fighter == null) return false;
        ResolvedPartner partner = new ResolvedPartner("fighter", fighter.id(),
                FusionPartnerNamePolicy.name(fighter), virtualUuid("test", fighter.id()),
                MasterFusionRecipes.forFighter(fighter), "", fighter.entityType(), fighter.style());
        long now = player.m_284548_().m_46467_();
        // The request key is the game time XORed with the player UUID's low bits, because previews
        // have no packet sequence.
        ExpertScene scene = ExpertScene.capture(player, partner, method, false,
                now ^ player.m_20148_().getLeastSignificantBits(), now);
        // Tracked separately from PENDING, so tickDiagnostics plays the sound and phases without
        // calling commitVirtualFusion.
        DIAGNOSTIC_SCENES.put(player.m_20148_(), new DiagnosticScene(scene.packet(), false));
        V090Network.fusionScene(player.f_8924_, scene.packet());
        return true;
    }

    /**
     * Walks a copy of the map. Each preview sends COMMITTED and plays the fusion sound once at its
     * commit time, at pitch 1.0 for Dance and 1.15 otherwise. It later sends COMPLETE and is
     * removed at its end time. Offline players' previews are dropped.
     */
    private static void tickDiagnostics(MinecraftServer server, long now) {
        for (var entry : new HashMap<>(DIAGNOSTIC_SCENES).entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            DiagnosticScene scene = entry.getValue();
            if (player == null) { DIAGNOSTIC_SCENES.remove(entry.getKey(), scene); continue; }
            if (!scene.committed() && now >= scene.packet().commitAt()) {
                DiagnosticScene next = new DiagnosticScene(scene.packet(), true);
                // The conditional replace makes the commit cue fire once. Reassigning scene to the
                // new value lets the end-time remove below match it in the same tick.
                if (DIAGNOSTIC_SCENES.replace(entry.getKey(), scene, next)) {
                    V090Network.fusionScene(server, scene.packet().withPhase(FusionSceneS2CPacket.Phase.COMMITTED));
                    player.m_9236_().m_5594_(null, player.m_20183_(), MainSounds.FUSION.get(),
                            SoundSource.PLAYERS, 1.5F, scene.packet().method() == FusionMethod.DANCE ? 1.0F : 1.15F);
                    scene = next;
                }
            }
            if (now >= scene.packet().endsAt() && DIAGNOSTIC_SCENES.remove(entry.getKey(), scene)) {
                V090Network.fusionScene(server, scene.packet().withPhase(FusionSceneS2CPacket.Phase.COMPLETE));
            }
        }
    }

    private record DiagnosticScene(FusionSceneS2CPacket packet, boolean committed) { }

    private static FusionMethod presentationMethod(FusionMethod method) {
        return method == FusionMethod.POTARA ? FusionMethod.POTARA : FusionMethod.DANCE;
    }

    /**
     * Immutable; withCommitted returns a copy, and the conditional map operations compare these
     * values with record equality.
     */
    private record Pending(UUID playerUuid, int sourceEntityId, long sourcePos,
            ResolvedPartner partner, FusionMethod method, ExpertScene scene, boolean committed) {
        private Pending withCommitted() { return new Pending(playerUuid, sourceEntityId,
                sourcePos, partner, method, scene, true); }
    }
    /**
     * mobEntityType is the registry key string for mobs and empty for fighters; entityType is the
     * model used by the virtual actor.
     */
    private record ResolvedPartner(String kind, String id, String name, UUID uuid,
            MasterFusionRecipes.Recipe recipe, String mobEntityType, ResourceLocation entityType,
            String style) { }

    private record ExpertScene(FusionSceneS2CPacket packet) {
        /**
         * The real player is captured on the left and a virtual actor for the partner on the
         * right, anchored at the player's current position, yaw and dimension. The commit, end and
         * expiry times are offsets from now supplied by FusionSceneTimeline for the method.
         */
        private static ExpertScene capture(ServerPlayer player, ResolvedPartner partner,
                FusionMethod method, boolean virtualArmBand, long requestKey, long now) {
            FusionParticipantSnapshot playerSnapshot = FusionParticipantSnapshot.capture(player);
            FusionSceneActorSnapshot left = FusionSceneActorSnapshot.capture(player, playerSnapshot);
            FusionSceneActorSnapshot right = FusionSceneActorSnapshot.virtual(partner.uuid(),
                    partner.name(), partner.recipe().partnerRace(), partner.entityType(),
                    partner.style(), virtualArmBand);
            Vec3 origin = player.m_20182_();
            FusionSceneS2CPacket packet = new FusionSceneS2CPacket(UUID.randomUUID(), requestKey,
                    method, FusionSceneS2CPacket.Phase.START, player.m_9236_().m_46472_()
                    .m_135782_().toString(), left, right, origin.f_82479_, origin.f_82480_,
                    origin.f_82481_, player.m_146908_(), now, now + FusionSceneTimeline.commitOffset(method),
                    now + FusionSceneTimeline.endOffset(method),
                    now + FusionSceneTimeline.expiryOffset(method));
            return new ExpertScene(packet);
        }
    }

    private FusionExpertService() { }
}
