/*
 * Drives the local player's side of a melee exchange. Each client tick it decides whether the
 * player may claim attack input, keeps a target, and reports numbered action codes to the server
 * through UniverseCombatNetwork, tagged with a rising sequence number. Mouse and key events are
 * intercepted for guard/Step Vanish, heavy and pursuit presses, with light-attack press and
 * release exposed as public calls. Vanilla mappings on the same inputs are released so they do not
 * fire as well. Server state arrives through accept, which rebases server times onto a local tick
 * counter that the HUD hint and combo gauge read. All state is static and is wiped whenever the
 * client world or player object changes.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.AerialCombatPolicy;
import com.dramenix.noeabosses.AerialCombatService;
import com.dramenix.noeabosses.CloseRangeCombatService;
import com.dramenix.noeabosses.CombatLungeMotion;
import com.dramenix.noeabosses.CombatLungePolicy;
import com.dramenix.noeabosses.NoeaClientConfig;
import com.dramenix.noeabosses.UniverseCombatNetwork;
import com.dramenix.noeabosses.client.raid.RaidClient;
import com.dramenix.noeabosses.raid.RaidArena;
import com.dramenix.noeabosses.raid.RaidEncounter;
import com.dramenix.noeabosses.raid.RaidSnapshot;
import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.stats.StatsData;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class AerialCombatClient {

    /**
     * Compared by identity with the current level and player; any change makes resetWorld discard
     * every timer below.
     */
    private static ClientLevel world;
    private static LocalPlayer avatar;
    /**
     * Incremented before every send and never reset, so inputs stay ordered across world changes.
     */
    private static long sequence;
    /**
     * Local clock, advanced once per client tick at the END phase; every server time is converted
     * into this scale.
     */
    private static long tick;
    private static long updated;
    /**
     * Local tick until which the confirmed light hits still count as an open combo window.
     */
    private static long expires;
    private static long ready;
    /**
     * Local tick a heavy charge began, or -1 when nothing is charging.
     */
    private static long charge = -1L;
    /**
     * Light hits the server has confirmed, clamped to 0..4 on receipt.
     */
    private static int confirmed;
    /**
     * Server-reported pending action, with -1 meaning none; any value of 0 or more counts as
     * committed.
     */
    private static int pending = -1;
    /**
     * The -100 start keeps tick - contactAt far above the 14-tick window used by the gauge.
     */
    private static long contactAt = -100L;
    private static int contactStage;
    private static int contactBranch = -1;
    /**
     * Whether the previous tick could claim attack input; a true-to-false change triggers the
     * teardown in tick.
     */
    private static boolean context;
    private static boolean attackOwned;
    /**
     * Set while this class has taken the guard button for the server. fallbackGuard means the
     * server sent the guard back to the ordinary block key.
     */
    private static boolean secondaryOwned;
    private static boolean secondaryDown;
    private static boolean fallbackGuard;
    /**
     * Sequence of the guard press, so a GuardFallback flag is only honoured from state that
     * answers it or a later input.
     */
    private static long secondarySequence;
    private static long lightAt = -100L;
    private static boolean finisherQueued;
    private static boolean heavyHeld;
    private static boolean pursuitHeld;
    private static long pursuitAt = -1L;
    private static String result = "";
    /**
     * UUID kept so the target survives a lost lock-on while an action, charge or combo window is
     * still running.
     */
    private static UUID committedTarget;
    private static long targetHoldUntil;

    /**
     * True during a lunge, while the server reports a pending action, or until the pursuit
     * deadline passes; target and eligible use it to keep the current target.
     */
    public static boolean committed() {
        return CombatLungeClient.active() || pending >= 0 || pursuitAt >= tick;
    }

    /**
     * True only when attack input can be claimed and the pursuit key shares its binding with the
     * super-dash-attack mapping.
     */
    public static boolean ownsPursuitKey() {
        return claimsAttack(Minecraft.m_91087_())
                && CombatExchangeKeys.PURSUIT.getKey().equals(V090KeyMappings.SUPER_DASH_ATTACK.getKey());
    }

    public static boolean claimsAttack(Minecraft mc) {
        return eligible(mc) && target(mc) != null;
    }

    /**
     * Returns the first unmet requirement as a player-facing message, roughly in the order
     * eligible checks them. Empty means either ready or nothing worth showing, e.g. grounded with
     * no lock-on.
     */
    public static String readinessHint(Minecraft mc) {
        if (!V090ClientState.experimentalCombat()) return "";
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_() || mc.f_91074_.m_5833_()) return "";
        StatsData stats = SensePowerResolver.stats(mc.f_91074_);
        if (stats == null) return "";
        boolean grounded = CombatLungeMotion.grounded(mc.f_91074_);
        // Airborne without flight mode 1 is only reported when something is locked, so casual
        // flight shows nothing.
        if (!grounded && stats.getStatus().getFlightMode() != 1)
            return LockOnEvent.getLockedTarget() != null ? "Melee: airborne combos require Combat Flight" : "";
        if (grounded && LockOnEvent.getLockedTarget() == null) return "";
        if (ClientGrabState.isLocalParticipant() || ClientCloseRangeCombatState.isActive(mc.f_91074_.m_19879_())
                || FastFlightAuraEvents.isLocalSuperDashActive() || mc.f_91074_.m_20159_()
                || FusionSceneClient.ownsCamera(mc.f_91074_.m_20148_())) return "";
        if (!mc.f_91074_.m_21205_().m_41619_() || !mc.f_91074_.m_21206_().m_41619_()) return "Melee: empty BOTH hands";
        if (!grounded && !AerialCombatService.flying(stats)) return "Melee: land, or activate Combat Flight with " + KeyBinds.FLY_KEY.m_90863_().getString();
        LivingEntity target = target(mc);
        if (target == null || !target.m_6084_() || target.m_20145_() || target.m_5833_() || target.m_9236_() != mc.f_91073_)
            return "Melee: aim at an enemy, or use your lock-on key";
        if (mc.f_91074_.m_6117_() || PlayerAttackHelper.isKiWeaponActive(mc.f_91074_)) return "Melee: stop item use / dismiss Ki Weapon";
        if (stats.getStatus().isStunned()) return "Melee: stunned";
        if (stats.getStatus().isChargingKi() || stats.getStatus().isActionCharging()
                || stats.getTechniques().isTechniqueCharging() || stats.getTechniques().isTechniqueChargeActive())
            return "Melee: release Ki / technique charge";
        if (CloseRangeCombatKeyMappings.ACTIVATE.m_90857_()) return "Melee: release Flow";
        if (!mc.f_91074_.m_142582_(target)) return "Melee: opponent is behind an obstacle";
        // Plain distance here, matching the squared 96*96 limit that target applies.
        double distance = mc.f_91074_.m_20191_().m_82399_().m_82554_(target.m_20191_().m_82399_());
        if (distance > 96.0) return "Melee: target out of dash range";
        if (aimingAtNearerBlock(mc)) return "Melee: aim off the block and toward your opponent";
        Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(mc.f_91074_.m_146892_());
        // Offsets within one unit skip the facing test; otherwise a dot product below 0.25 between
        // the look vector and the normalised direction reports not facing.
        if (toTarget.m_82556_() > 1 && mc.f_91074_.m_20154_().m_82526_(toTarget.m_82541_()) < 0.25)
            return "Melee: face your locked opponent";
        return "";
    }

    /**
     * Gate for claiming input: any open screen, item use, held item, grab, flow state, super dash,
     * Ki weapon, stun or charge refuses. The nearer-block test is skipped while committed so a
     * started action is not dropped. The final answer comes from CombatLungePolicy.combatMode.
     */
    private static boolean eligible(Minecraft mc) {
        if (!V090ClientState.experimentalCombat() || !raidReady(mc) || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null
                || !mc.f_91074_.m_6084_() || mc.f_91074_.m_5833_() || mc.f_91074_.m_20159_()
                || FusionSceneClient.ownsCamera(mc.f_91074_.m_20148_()) || mc.f_91074_.m_6117_() || !mc.f_91074_.m_21205_().m_41619_()
                || !mc.f_91074_.m_21206_().m_41619_() || ClientGrabState.isLocalParticipant()
                || ClientCloseRangeCombatState.isActive(mc.f_91074_.m_19879_()) || FastFlightAuraEvents.isLocalSuperDashActive()
                || CloseRangeCombatKeyMappings.ACTIVATE.m_90857_()
                || (!committed() && aimingAtNearerBlock(mc))
                || PlayerAttackHelper.isKiWeaponActive(mc.f_91074_)) return false;
        StatsData stats = SensePowerResolver.stats(mc.f_91074_);
        return stats != null
                && CombatLungePolicy.combatMode(CombatLungeMotion.grounded(mc.f_91074_), AerialCombatService.flying(stats),
                        stats.getStatus().getFlightMode())
                        && !stats.getStatus().isStunned() && !stats.getStatus().isChargingKi()
                && !stats.getStatus().isActionCharging() && !stats.getTechniques().isTechniqueCharging()
                && !stats.getTechniques().isTechniqueChargeActive();
    }

    /**
     * Outside the raid arena dimension this never blocks. Inside, a FIGHT snapshot must list the
     * local player as a member with status 0.
     */
    private static boolean raidReady(Minecraft mc) {
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(RaidArena.KEY)) return true;
        RaidSnapshot s = RaidClient.snapshot;
        return mc.f_91074_ != null && s != null && s.state() == RaidEncounter.State.FIGHT
                && s.members().stream().anyMatch(m -> m.id().equals(mc.f_91074_.m_20148_())
                && m.status() == 0);
    }

    /**
     * Order: the lock-on target, then the committed UUID while a hold condition applies, then the
     * reticle's pick. If the committed UUID is not in the world the result is null rather than
     * falling back to the reticle.
     */
    public static LivingEntity target(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        LivingEntity candidate = LockOnEvent.getLockedTarget();
        if (candidate == null && committedTarget != null && (committed() || charge >= 0L
                || tick <= targetHoldUntil || confirmed > 0 && tick <= expires)) {
            for (Entity entity : mc.f_91073_.m_104735_()) if (entity.m_20148_().equals(committedTarget)
                    && entity instanceof LivingEntity living) {
                candidate = living;
                break;
            }
            if (candidate == null) return null;
        }
        if (candidate == null) {
            var picked = ThirdPersonReticle.selectCloseCombatTarget(mc);
            if (picked != null && mc.f_91073_.m_6815_(picked.entityId()) instanceof LivingEntity living) candidate = living;
        }
        // The range check uses squared distance, 96 * 96 = 9216.
        return candidate == null || !candidate.m_6084_() || candidate.m_20145_() || candidate.m_5833_()
                || CloseRangeCombatService.isProtectedMaster(candidate) || candidate.m_9236_() != mc.f_91073_
                || mc.f_91074_.m_20280_(candidate) > 96 * 96 ? null : candidate;
    }

    /**
     * True means a block under the crosshair stands in front of the target. With no visible target
     * any block hit counts, and the 0.25 margin applies to squared distances from the eye.
     */
    private static boolean aimingAtNearerBlock(Minecraft mc) {
        if (mc.f_91077_ == null || mc.f_91077_.m_6662_() != HitResult.Type.BLOCK) return false;
        LivingEntity lock = target(mc);
        if (lock == null || !mc.f_91074_.m_142582_(lock)) return true;
        // Blocks without a collision shape never count as cover.
        if (mc.f_91077_ instanceof BlockHitResult hit
                && mc.f_91073_.m_8055_(hit.m_82425_()).m_60812_(mc.f_91073_, hit.m_82425_()).m_83281_()) return false;
        Vec3 eye = mc.f_91074_.m_146892_();
        return eye.m_82557_(mc.f_91077_.m_82450_()) + 0.25 < eye.m_82557_(lock.m_20191_().m_82399_());
    }

    /**
     * Each call bumps sequence first, so the server sees strictly increasing numbers; the target
     * UUID is null when none is valid.
     */
    public static void send(int action, int flags) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        LivingEntity target = target(mc);
        UniverseCombatNetwork.input(action, ++sequence, target == null ? null : target.m_20148_(), flags,
                mc.f_91073_.m_46472_().m_135782_().toString());
    }

    /**
     * Claiming the target and a 15-tick hold before sending keeps target resolving even if lock-on
     * drops mid-swing. Action 0 with flag 1 precedes the press code 1, as in the guard and special
     * paths.
     */
    public static void lightPress() {
        if (!claimsAttack(Minecraft.m_91087_())) return;
        if (StepVanishClient.actionLocked()) return;
        committedTarget = target(Minecraft.m_91087_()).m_20148_();
        targetHoldUntil = tick + 15L;
        attackOwned = true;
        lightAt = tick;
        send(UniverseCombatNetwork.CONTEXT, 1);
        send(UniverseCombatNetwork.LIGHT_DOWN, 0);
    }

    /**
     * Sends the release code only when the matching press was sent.
     */
    public static void lightRelease() {
        if (!attackOwned) return;
        attackOwned = false;
        send(UniverseCombatNetwork.LIGHT_UP, 0);
    }

    /**
     * resetWorld runs first so a world change clears old timers before new values are written.
     * State for another dimension is ignored. Absolute server times become local ones as tick +
     * (serverTime - Now), floored at zero: with Now=1000, Expires=1030 and tick=50, expires
     * becomes 80.
     */
    public static void accept(CompoundTag state) {
        Minecraft mc = Minecraft.m_91087_();
        resetWorld();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().toString().equals(state.m_128461_("Dimension"))) return;
        updated = tick;
        long now = state.m_128454_("Now");
        confirmed = Math.max(0, Math.min(4, state.m_128451_("Confirmed")));
        pending = state.m_128451_("Pending");
        // Past times go the other way: ContactAt=990 with Now=1000 at tick 50 gives contactAt 40.
        // A negative value means none and maps to the sentinel.
        contactAt = state.m_128454_("ContactAt") < 0L ? -100L
                : tick - Math.max(0L, now - state.m_128454_("ContactAt"));
        contactStage = Math.max(0, Math.min(5, state.m_128451_("ContactStage")));
        contactBranch = state.m_128451_("ContactBranch");
        expires = tick + Math.max(0L, state.m_128454_("Expires") - now);
        ready = tick + Math.max(0L, state.m_128454_("Ready") - now);
        charge = state.m_128454_("Charge") < 0L ? -1L : tick - Math.max(0L, now - state.m_128454_("Charge"));
        result = state.m_128461_("Result");
        // The target is only adopted while the server reports activity, so an idle update cannot
        // pin an old target.
        if (state.m_128403_("Target") && (pending >= 0 || confirmed > 0 || charge >= 0L
                || state.m_128471_("Lunging"))) {
            committedTarget = state.m_128342_("Target");
            targetHoldUntil = tick + 15L;
        }
        finisherQueued = state.m_128471_("FinisherQueued");
        pursuitAt = state.m_128454_("PursuitAt") < 0L ? -1L : tick + Math.max(0L, state.m_128454_("PursuitAt") - now);
        CombatLungeClient.accept(state);
        // The guard hands over to the ordinary block key. fallbackGuard copies whether the button
        // is still down, and tick then mirrors secondaryDown onto the block key.
        if (secondaryOwned && state.m_128454_("Sequence") >= secondarySequence && state.m_128471_("GuardFallback")) {
            secondaryOwned = false;
            fallbackGuard = secondaryDown;
        }
    }

    /**
     * Action follows GLFW codes: 0 release, 1 press, 2 repeat. The return value tells mouse
     * whether to cancel the event; repeats and later presses return secondaryOwned, so a held
     * guard stays hidden from vanilla.
     */
    private static boolean secondary(int action) {
        Minecraft mc = Minecraft.m_91087_();
        // Release: sends code 4 and releases both mappings only if the guard was ours.
        if (action == 0) {
            boolean owned = secondaryOwned || fallbackGuard;
            secondaryDown = false;
            if (owned) send(UniverseCombatNetwork.SECONDARY_UP, 0);
            if (owned) {
                KeyBinds.BLOCK_KEY.m_7249_(false);
                mc.f_91066_.f_92095_.m_7249_(false);
            }
            secondaryOwned = fallbackGuard = false;
            return owned;
        }
        // With neither attack nor Step Vanish available, any owned guard is cancelled with code 5.
        // The button is still marked down so a later press is not mistaken for a new one.
        if (!claimsAttack(mc) && !StepVanishClient.contextEligible(mc)) {
            if (secondaryOwned || fallbackGuard) send(UniverseCombatNetwork.CANCEL, 0);
            secondaryOwned = fallbackGuard = false;
            if (action == 1) secondaryDown = true;
            return false;
        }
        if (action == 1 && !secondaryDown) {
            secondaryDown = true;
            boolean defensive = StepVanishClient.shouldAttempt(mc);
            boolean offensive = claimsAttack(mc) && (pending >= 0 || charge >= 0L
                    || confirmed > 0 && tick <= expires);
            // Not cancelling here leaves the click to vanilla when it would only be offensive
            // against a protected master.
            if (!defensive && mc.f_91077_ instanceof EntityHitResult hit
                    && hit.m_82443_() instanceof LivingEntity living
                    && CloseRangeCombatService.isProtectedMaster(living)) return false;
            if (!defensive && !offensive) return false;
            secondaryOwned = true;
            // Two key pairs each add one bit: 2 or 4, then 8 or 16. With the first key of each
            // pair held the flags are 2|8 = 10; none held gives 0.
            int direction = mc.f_91066_.f_92089_.m_90857_() ? 2 : (mc.f_91066_.f_92090_.m_90857_() ? 4 : 0);
            direction |= mc.f_91066_.f_92086_.m_90857_() ? 8 : (mc.f_91066_.f_92088_.m_90857_() ? 16 : 0);
            if (claimsAttack(mc)) {
                committedTarget = target(mc).m_20148_();
                targetHoldUntil = tick + 15L;
                send(UniverseCombatNetwork.CONTEXT, 1);
            }
            send(UniverseCombatNetwork.SECONDARY_DOWN, direction);
            secondarySequence = sequence;
            suppress();
            return true;
        }
        return secondaryOwned;
    }

    /**
     * Specials are checked first and always cancel the click when consumed. Button 1 is the right
     * button in GLFW numbering; it and any button bound to the block key route to secondary.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void mouse(InputEvent.MouseButton.Pre event) {
        if (specialMouse(event.getButton(), event.getAction())) { event.setCanceled(true); return; }
        if ((event.getButton() == 1 || KeyBinds.BLOCK_KEY.m_90830_(event.getButton())) && secondary(event.getAction()))
            event.setCanceled(true);
    }

    /**
     * Key events are routed but never cancelled; only the internal state and the sends change.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void key(InputEvent.Key event) {
        if (CombatExchangeKeys.HEAVY.m_90832_(event.getKey(), event.getScanCode()))
            special(false, event.getAction());
        else if (CombatExchangeKeys.PURSUIT.m_90832_(event.getKey(), event.getScanCode()))
            special(true, event.getAction());
        else if (KeyBinds.BLOCK_KEY.m_90832_(event.getKey(), event.getScanCode()))
            secondary(event.getAction());
    }

    private static boolean specialMouse(int button, int action) {
        if (CombatExchangeKeys.HEAVY.m_90830_(button)) return special(false, action);
        if (CombatExchangeKeys.PURSUIT.m_90830_(button)) return special(true, action);
        return false;
    }

    /**
     * Same routing as specialMouse for raw key codes, returning whether the key was consumed.
     */
    public static boolean rawSpecialKey(int key, int scan, int action) {
        if (CombatExchangeKeys.HEAVY.m_90832_(key, scan)) return special(false, action);
        if (CombatExchangeKeys.PURSUIT.m_90832_(key, scan)) return special(true, action);
        return false;
    }

    /**
     * Release sends 15 or 13 only if our press was registered. A press needs GLFW action 1, no
     * earlier hold, a claimable attack and no Step Vanish lock, so repeats are ignored.
     */
    private static boolean special(boolean pursuit, int action) {
        Minecraft mc = Minecraft.m_91087_();
        boolean held = pursuit ? pursuitHeld : heavyHeld;
        if (action == 0) {
            if (held) send(pursuit ? UniverseCombatNetwork.PURSUIT_UP : UniverseCombatNetwork.HEAVY_UP, 0);
            if (pursuit) pursuitHeld = false;
            else heavyHeld = false;
            return held;
        }
        if (action != 1 || held || !claimsAttack(mc) || StepVanishClient.actionLocked()) return held;
        if (pursuit) pursuitHeld = true;
        else heavyHeld = true;
        InputConstants.Key owned = (pursuit ? CombatExchangeKeys.PURSUIT : CombatExchangeKeys.HEAVY).getKey();
        // Release and drain every other mapping bound to the same key so it does not fire as well.
        for (KeyMapping mapping : mc.f_91066_.f_92059_) if (mapping.getKey().equals(owned)) {
            mapping.m_7249_(false);
            while (mapping.m_90859_()) {
            }
        }
        send(UniverseCombatNetwork.CONTEXT, 1);
        if (pursuit) SuperDashCameraController.prepareTakeoff();
        // Flag 32 and flag 4 each come from one held movement key and combine by OR, e.g. both
        // held gives 36.
        send(pursuit ? UniverseCombatNetwork.PURSUIT_DOWN : UniverseCombatNetwork.HEAVY_DOWN, (mc.f_91066_.f_92087_.m_90857_() ? 32 : 0)
                | (mc.f_91066_.f_92090_.m_90857_() ? 4 : 0));
        return true;
    }

    /**
     * While the guard is owned the use click is cancelled and no swing plays, so the same button
     * cannot use an item.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        if (event.isUseItem() && secondaryOwned) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /**
     * Runs every tick. It releases both block mappings and drains their queued clicks so vanilla
     * never sees the guard button.
     */
    private static void suppress() {
        if (!secondaryOwned) return;
        Minecraft mc = Minecraft.m_91087_();
        KeyBinds.BLOCK_KEY.m_7249_(false);
        mc.f_91066_.f_92095_.m_7249_(false);
        while (KeyBinds.BLOCK_KEY.m_90859_()) {
        }
        while (mc.f_91066_.f_92095_.m_90859_()) {
        }
    }

    /**
     * Skipped while world and player are the same objects. Otherwise every timer goes back to its
     * sentinel because tick restarts at 0 and old local times would be meaningless. sequence is
     * kept.
     */
    private static void resetWorld() {
        Minecraft mc = Minecraft.m_91087_();
        if (world == mc.f_91073_ && avatar == mc.f_91074_) return;
        world = mc.f_91073_;
        avatar = mc.f_91074_;
        tick = updated = expires = ready = 0L;
        charge = -1L;
        confirmed = 0;
        pending = -1;
        fallbackGuard = secondaryDown = secondaryOwned = attackOwned = context = false;
        result = "";
        CombatLungeClient.reset();
        lightAt = -100L;
        finisherQueued = false;
        heavyHeld = pursuitHeld = false;
        pursuitAt = -1L;
        committedTarget = null;
        targetHoldUntil = 0L;
        contactAt = -100L;
        contactStage = 0;
        contactBranch = -1;
    }

    /**
     * Runs at both START and END phases, but tick advances only at END, so one unit is one client
     * tick. HIGHEST priority lets the reset and input release happen before other handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.ClientTickEvent event) {
        resetWorld();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // An open screen, death or disabled combat drops the remembered target at once.
        if (mc.f_91080_ != null || !mc.f_91074_.m_6084_() || !V090ClientState.experimentalCombat()) {
            committedTarget = null;
            targetHoldUntil = 0L;
        }
        boolean valid = claimsAttack(mc);
        // Cancels any owned guard once neither attack nor Step Vanish applies, releasing the block
        // mappings.
        if (!valid && !StepVanishClient.contextEligible(mc) && (secondaryOwned || fallbackGuard)) {
            send(UniverseCombatNetwork.CANCEL, 0);
            KeyBinds.BLOCK_KEY.m_7249_(false);
            mc.f_91066_.f_92095_.m_7249_(false);
            fallbackGuard = secondaryOwned = false;
        }
        // Losing the attack claim stops the lunge, clears combo and charge state and tells the
        // server with code 5. Guard ownership survives only if Step Vanish is still possible.
        if (!valid && context) {
            CombatLungeClient.stop();
            lightAt = -100L;
            finisherQueued = false;
            heavyHeld = pursuitHeld = false;
            pursuitAt = -1L;
            send(UniverseCombatNetwork.CANCEL, 0);
            confirmed = 0;
            pending = -1;
            charge = -1L;
            if (secondaryOwned || fallbackGuard) {
                KeyBinds.BLOCK_KEY.m_7249_(false);
                mc.f_91066_.f_92095_.m_7249_(false);
            }
            attackOwned = false;
            if (!StepVanishClient.contextEligible(mc)) secondaryOwned = fallbackGuard = false;
        }
        // Code 0 with flag 1 goes out when the claim first appears and then every fifth tick, only
        // at START.
        if (valid && (!context || tick % 5L == 0L) && event.phase == TickEvent.Phase.START) send(UniverseCombatNetwork.CONTEXT, 1);
        if (event.phase == TickEvent.Phase.START || !valid) context = valid;
        suppress();
        // After a guard fallback the block key follows the physical button state kept in
        // secondaryDown.
        if (fallbackGuard) KeyBinds.BLOCK_KEY.m_7249_(secondaryDown);
        if (event.phase == TickEvent.Phase.END) tick++;
    }

    /**
     * A non-empty readiness hint wins and is drawn amber. Otherwise the first matching case is
     * shown: lunge, finisher, charge percent, open combo, a result for 40 ticks after an update if
     * it matches those keywords, recovery, or the usage tip.
     */
    @SubscribeEvent
    public static void hud(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!V090ClientState.guideDisplayEnabled() || event.getOverlay() != VanillaGuiOverlay.HOTBAR.type() || mc.f_91066_.f_92062_
                || mc.f_91080_ != null || StepVanishClient.actionLocked()) return;
        GuiGraphics g = event.getGuiGraphics();
        String missing = readinessHint(mc);
        String hint;
        if (!missing.isEmpty()) hint = missing;
        else if (!context) return;
        else if (CombatLungeClient.active()) hint = CombatLungeMotion.grounded(mc.f_91074_) ? "Ground lunge" : "Combat dash";
        else if (finisherQueued) hint = "Finisher queued";
        else if (charge >= 0L) hint = "Charging " + AerialCombatPolicy.name(confirmed) + " "
                + Math.round(AerialCombatPolicy.charge(tick - charge) * 100) + "%";
        else if (confirmed > 0 && tick <= expires) hint = "Light " + confirmed + "/5 \u2022 right-click: "
                + AerialCombatPolicy.name(AerialCombatPolicy.ender(confirmed));
        else if (tick - updated < 40L && (result.contains("enough") || result.contains("exhaust") || result.contains("Miss")
                || result.contains("reach") || result.contains("unavailable") || result.startsWith("Dash"))) hint = result;
        else hint = tick < ready ? "Recovering"
                : "Melee: tap " + mc.f_91066_.f_92096_.m_90863_().getString()
                        + " to approach / punch; right-click to guard / Step Vanish";
        // Wraps to the screen width minus 24, at least 80. Each extra line raises the start by 10
        // so the last line stays 68 above the bottom.
        List<FormattedCharSequence> lines = mc.f_91062_.m_92923_(Component.m_237113_(hint), Math.max(80, g.m_280182_() - 24));
        int y = g.m_280206_() - 68 - (lines.size() - 1) * 10;
        for (FormattedCharSequence line : lines) {
            g.m_280364_(mc.f_91062_, line, g.m_280182_() / 2, y, missing.isEmpty() ? 0xD2E9EF : 0xFFD68A);
            y += 10;
        }
    }

    @SubscribeEvent
    public static void comboGauge(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type() || mc.f_91074_ == null || mc.f_91073_ == null
                || mc.f_91066_.f_92062_ || mc.f_91080_ != null || !mc.f_91074_.m_6084_() || !V090ClientState.experimentalCombat()
                || !NoeaClientConfig.COMBO_GAUGE.get() || !raidReady(mc)) return;
        // Contact stays recent for 14 ticks. From the -100 sentinel, tick 0 gives 100, so nothing
        // shows until a contact arrives.
        boolean recent = tick - contactAt < 14;
        if (!context && !recent) return;
        GuiGraphics g = event.getGuiGraphics();
        // Five 20-wide segments on a 24 step span 4*24+20 = 116, the panel width.
        int w = 116, x = g.m_280182_() - w - 10, y = g.m_280206_() - 98;
        // A recent contact with branch above 0 shows its stage. Otherwise confirmed hits show
        // while the window is open, else 0.
        int stage = recent && contactBranch > 0 ? contactStage : tick <= expires ? confirmed : 0;
        String label = charge >= 0L
                ? "HEAVY " + Math.round(AerialCombatPolicy.charge(tick - charge) * 100) + "%"
                : recent && contactBranch > 0
                ? AerialCombatPolicy.name(contactBranch).toUpperCase(Locale.ROOT)
                : "COMBO  " + stage + " / 5";
        g.m_280509_(x - 5, y - 5, x + w + 5, y + 33, 0xC5121D2B);
        g.m_280056_(mc.f_91062_, mc.f_91062_.m_92834_(label, w), x, y, 0xFFE6F7FF, false);
        for (int i = 0; i < 5; i++) {
            int px = x + i * 24;
            g.m_280509_(px, y + 12, px + 20, y + 19, 0xFF304354);
            if (i < stage) g.m_280509_(px, y + 12, px + 20, y + 19,
                    i == 4 ? 0xFFFFCF67 : 0xFF54DDEB);
        }
        // While charging the bar shows charge progress. Otherwise it shows the remaining window
        // over 36 ticks, clamped to 0..1: 18 ticks left gives 0.5, or 58 pixels.
        double fraction = charge >= 0L ? AerialCombatPolicy.charge(tick - charge)
                : stage > 0 ? Math.min(1, Math.max(0, (expires - tick) / 36D)) : 0;
        g.m_280509_(x, y + 24, x + w, y + 26, 0xFF304354);
        g.m_280509_(x, y + 24, x + (int) (w * fraction), y + 26,
                charge >= 0L ? 0xFFFFB65B : 0xFFA5ECFA);
    }

    private AerialCombatClient() {
    }
}
