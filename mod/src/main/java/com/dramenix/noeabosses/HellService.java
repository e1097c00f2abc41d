/*
 * Runs the Hell layer beneath the Other World clouds for each player. A deliberate double sneak on
 * a cloud block queues a descent, and the per-player tick consumes that request by calling
 * descend. The tick also pulls players with an unfinished sentence back down, lets others rise by
 * holding against the cloud ceiling, and tracks timers for Instant Transmission departures.
 * Qualifying monster kills in Hell are credited to the sentence held by HellPunishment. Transient
 * state lives in static UUID-keyed collections that forget clears, while the descent's cloud entry
 * point and fall grace persist in the player's persistent data.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.alignment.AlignmentBand;
import com.dragonminez.common.init.MainBlocks;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.util.BabaReviveService;
import com.dragonminez.server.world.dimension.OtherworldDimension;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class HellService {
    /**
     * Every dimension check in this class compares against this key.
     */
    public static final ResourceKey<Level> OTHER_WORLD = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld"));
    /**
     * Double-tap detectors fed by sneak; the entry is dropped whenever the player stops standing
     * on cloud.
     */
    private static final Map<UUID, DeliberateDoubleTap> TAPS = new HashMap<>();
    /**
     * Players whose double tap completed; tick acts on the request, and move clears it through
     * forget.
     */
    private static final Set<UUID> REQUESTS = new HashSet<>();
    /**
     * Players whose forced descent found no landing while above Hell; awaitingTerrain keeps
     * reporting them until one of its exit conditions removes them.
     */
    private static final Set<UUID> DEFERRED_DESCENTS = new HashSet<>();
    /**
     * Level time at which a player began pressing against the ceiling with passage allowed.
     */
    private static final Map<UUID, Long> ASCENDING = new HashMap<>();
    /**
     * Deadline in m_129783_ level time, two ticks after instantTransmissionPrepared, for ending
     * the sentence if the player turns up outside Hell.
     */
    private static final Map<UUID, Long> IT_DEPARTURES = new HashMap<>();
    /**
     * Persistent key holding the level time until which a fall is cancelled after a descent.
     */
    private static final String FALL_GRACE = "NoeaHellDescentUntil";
    /**
     * Persistent compound with Schema 1 and X/Y/Z of where a voluntary descent began, used to
     * return to the same cloud.
     */
    private static final String CLOUD_ENTRY = "NoeaHellCloudEntry";
    private HellService() {
    }
    /**
     * True only for the OTHERWORLD_CLOUD block.
     */
    private static boolean cloudBlock(Level level, BlockPos pos) { return level.m_8055_(pos).m_60713_(MainBlocks.OTHERWORLD_CLOUD.get()); }

    /**
     * The block under the player must be cloud and the player's Y must sit 0.88 to 1.30 above that
     * block's base, e.g. a support at 5 accepts Y from 5.88 to 6.30.
     */
    public static boolean cloud(Player player) {
        if (player == null || !player.m_9236_().m_46472_().equals(OTHER_WORLD) || player.m_20186_() < 0 || !player.m_6084_() || player.m_5833_() || player.m_20159_()) return false;
        BlockPos support = player.m_20183_().m_7495_();
        return cloudBlock(player.m_9236_(), support) && player.m_20186_() >= support.m_123342_() + 0.88D && player.m_20186_() <= support.m_123342_() + 1.30D;
    }

    /**
     * A player without the stats capability resolves to NEUTRAL, so is neither good nor evil.
     */
    public static boolean good(ServerPlayer player) { return alignment(player) == AlignmentBand.GOOD; }
    public static boolean evil(ServerPlayer player) { return alignment(player) == AlignmentBand.EVIL; }
    private static AlignmentBand alignment(ServerPlayer player) { return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> AlignmentBand.fromValue(stats.getResources().getAlignment())).orElse(AlignmentBand.NEUTRAL); }

    /**
     * Missing stats count as alive and as having no temporary revive.
     */
    private static boolean nativeAlive(ServerPlayer player) { return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> stats.getStatus().isAlive()).orElse(true); }
    private static boolean nativeTemporaryReturn(ServerPlayer player) { return StatsProvider.get(StatsCapability.INSTANCE, player).map(BabaReviveService::isTempReviveActive).orElse(false); }

    /**
     * Non-evil players may always leave; evil ones only once cleared for the configured kill
     * count.
     */
    public static boolean canLeave(ServerPlayer player) {
        return !evil(player) || HellPunishment.get(player.f_8924_).cleared(player.m_20148_(), V1Config.value(V1Config.HELL_PUNISHMENT_KILLS));
    }

    /**
     * Any listed condition ends the deferral and removes the player, so later calls return false
     * until descend defers them again.
     */
    public static boolean awaitingTerrain(ServerPlayer player) {
        if(!DEFERRED_DESCENTS.contains(player.m_20148_())) return false;
        HellPunishment sentence=HellPunishment.get(player.f_8924_);
        if(!V1Config.value(V1Config.HELL)||!player.m_6084_()||!player.m_9236_().m_46472_().equals(OTHER_WORLD)||OtherworldCompatibility.inHell(player)||!sentence.active(player.m_20148_())||canLeave(player)||sentence.revived(player.m_20148_(),nativeAlive(player))||nativeTemporaryReturn(player)||BabaReviveService.isSpiritArrivalPending(player.m_20148_())) {
            DEFERRED_DESCENTS.remove(player.m_20148_());return false;
        }
        return true;
    }
    /**
     * Requires the player in Hell below this column's ceiling, with the top of the m_20191_ box
     * within 0.12 of it, e.g. ceiling 0 needs at least -0.12, and a cloud block at the ceiling
     * itself.
     */
    public static boolean touchingCloudFromBelow(ServerPlayer player) {
        int ceiling=OtherworldCompatibility.ceiling(player.m_9236_(),player.m_146903_(),player.m_146907_());
        return OtherworldCompatibility.inHell(player)&&player.m_20186_()<ceiling&&player.m_20191_().f_82292_>=ceiling-0.12D&&!player.m_20096_()&&!player.m_20159_()&&!player.m_5833_()&&player.m_6084_()&&cloudBlock(player.m_9236_(),new BlockPos(player.m_146903_(),ceiling,player.m_146907_()));
    }

    /**
     * Action 0 or any failed precondition resets taps, requests and the ascent timer; values other
     * than 1 and 2 are ignored without reset.
     */
    public static void sneak(ServerPlayer player, int action) {
        if (action == 0 || !V1Config.value(V1Config.HELL) || !cloud(player) || player.f_36096_ != player.f_36095_) { TAPS.remove(player.m_20148_()); REQUESTS.remove(player.m_20148_()); ASCENDING.remove(player.m_20148_()); return; }
        if (action != 1 && action != 2) return;
        // Action 1 counts as the pressed edge; a completed double tap within HELL_TAP_WINDOW only
        // queues the request, and the descent happens in tick.
        if (TAPS.computeIfAbsent(player.m_20148_(), unused -> new DeliberateDoubleTap())
                .edge(action == 1, player.m_9236_().m_46467_(), V1Config.value(V1Config.HELL_TAP_WINDOW))) REQUESTS.add(player.m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Work is done once per tick, at the END phase, for server players only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        HellPunishment sentence = HellPunishment.get(player.f_8924_); boolean other = player.m_9236_().m_46472_().equals(OTHER_WORLD);
        // Before the deadline, a player already outside Hell has the sentence ended and the cloud
        // entry cleared; the entry is dropped after the deadline or once out of Hell. With a
        // deadline of 102, being outside at 101 ends the sentence, while still being in Hell at
        // 103 only drops the entry.
        Long it=IT_DEPARTURES.get(player.m_20148_()); if(it!=null){if(it>=player.f_8924_.m_129783_().m_46467_()&&!OtherworldCompatibility.inHell(player)) {sentence.leave(player.m_20148_());clearKnownCloudEntry(player);}if(it<player.f_8924_.m_129783_().m_46467_()||!OtherworldCompatibility.inHell(player)) IT_DEPARTURES.remove(player.m_20148_());}
        // With the feature off, every sentence ends and anyone still in Hell is sent back to Enma
        // each tick.
        if (!V1Config.value(V1Config.HELL)) { sentence.leave(player.m_20148_()); forget(player); if(OtherworldCompatibility.inHell(player)) returnToEnma(player); return; }
        if(OtherworldArrival.awaitingRespawn(player))  {forget(player);return;}
        if (BabaReviveService.isSpiritArrivalPending(player.m_20148_())) { forget(player); return; }
        // Outside the Other World an unfinished, unrevived sentence drags the player back down,
        // unless a temporary revive is active; otherwise the sentence ends.
        if (!other) {
            forget(player);
            if (sentence.active(player.m_20148_()) && nativeTemporaryReturn(player)) return;
            if (sentence.active(player.m_20148_()) && !canLeave(player) && !sentence.revived(player.m_20148_(), nativeAlive(player))) descend(player, false);
            else sentence.leave(player.m_20148_());
            return;
        }
        // Above Hell in the Other World, the ascent timer can never apply.
        if (!OtherworldCompatibility.inHell(player)) {
            ASCENDING.remove(player.m_20148_());
            if (sentence.active(player.m_20148_())) {
                if (nativeTemporaryReturn(player)) { forget(player); return; }
                if (canLeave(player) || sentence.revived(player.m_20148_(), nativeAlive(player)) || nativeTemporaryReturn(player)) sentence.leave(player.m_20148_());
                else { descend(player, false); return; }
            }
            // Runs before the cloud check so a player lifted onto the surface is detected on the
            // same tick.
            recoverEmbeddedCloud(player);
            // Standing on cloud resets f_19789_; a queued request waits until HellTerrain reports
            // this column ready, and stays queued meanwhile.
            if (cloud(player) && player.f_36096_ == player.f_36095_) {
                player.f_19789_ = 0F;
                if (REQUESTS.contains(player.m_20148_())) {
                    if (HellTerrain.ready(player.m_284548_(), player.m_146903_(), player.m_146907_())) descend(player, true);
                }
            } else { TAPS.remove(player.m_20148_()); REQUESTS.remove(player.m_20148_()); }
            return;
        }
        // Inside Hell the sentence is entered every tick, so Hell reached by any route counts.
        TAPS.remove(player.m_20148_()); REQUESTS.remove(player.m_20148_()); sentence.enter(player.m_20148_());
        if (!nativeAlive(player)) sentence.markDead(player.m_20148_());
        // An unprepared, empty lower area, or a position within 8 of m_141937_, sends the player
        // through descend again to find a real landing.
        if (HellTerrain.unpreparedEmptyLower(player.m_284548_(), player.m_20183_())) {
            descend(player, false);
            return;
        }
        if (player.m_20186_() < player.m_9236_().m_141937_() + 8) { descend(player, false); return; }
        // With passage allowed, the timer starts on first contact; with HELL_RETURN_TICKS 40 and a
        // start of 1000, the return fires at 1039 because 1039 - 1000 + 1 = 40.
        if (touchingCloudFromBelow(player) && player.f_36096_ == player.f_36095_) {
            if (canLeave(player)) {
                long now = player.m_9236_().m_46467_(); long start = ASCENDING.computeIfAbsent(player.m_20148_(), unused -> now);
                if (now - start + 1L >= V1Config.value(V1Config.HELL_RETURN_TICKS)) returnThroughCloud(player);
                else if (player.f_19797_ % 10 == 0) player.m_5661_(Component.m_237113_("Rising through Other World's clouds..."), true);
            } else { ASCENDING.remove(player.m_20148_()); if (player.f_19797_ % 20 == 0) player.m_5661_(Component.m_237113_("Hell punishment: " + sentence.kills(player.m_20148_()) + " / " + V1Config.value(V1Config.HELL_PUNISHMENT_KILLS) + " hostiles. Instant Transmission is also allowed."), true); }
            return;
        }
        // Leaving the ceiling resets the timer, so the hold must be unbroken.
        ASCENDING.remove(player.m_20148_());
    }

    /**
     * newVisit marks a voluntary descent from the cloud; false means the player is being forced or
     * relocated and keeps sentence progress.
     */
    public static void descend(ServerPlayer player, boolean newVisit) {
        ServerLevel level = player.f_8924_.m_129880_(OTHER_WORLD);
        // Does nothing unless the Other World level exists and its m_141937_ is -512 or lower.
        if (level == null || level.m_141937_() > OtherworldCompatibility.NOEA_MIN_Y) return;
        int ceiling=OtherworldCompatibility.ceiling(level,player.m_146903_(),player.m_146907_()); Vec3 arrival = null;
        // Search square rings of loaded columns around the player, nearest ring first.
        for (int d = 0; d <= 4 && arrival == null; d++) for (int dx = -d; dx <= d && arrival == null; dx++) for (int dz = -d; dz <= d; dz++) if (Math.max(Math.abs(dx), Math.abs(dz)) == d) {
            // Candidates are spaced two blocks apart, so rings reach eight blocks out, and all use
            // ceiling - 12 as their Y; columns in chunks not yet available are skipped.
            Vec3 at = new Vec3(player.m_20185_() + dx * 2, ceiling - 12, player.m_20189_() + dz * 2); BlockPos column = BlockPos.m_274446_(at);
            if (level.m_7726_().m_7131_(column.m_123341_()>>4,column.m_123343_()>>4) == null) continue;
            // Completed terrain with a free box takes the candidate point as is; otherwise an
            // available lower floor is searched for a standing spot.
            if (HellTerrain.completedLowerAround(level, column) && level.m_45756_(player,player.m_20191_().m_82383_(at.m_82546_(player.m_20182_())))) {arrival=at;break;}
            if (HellTerrain.lowerFloorAvailable(level, column)) arrival = supportedLowerLanding(player, level, column, ceiling);
            if(arrival!=null)break;
        }
        // A forced descent with no landing lifts players outside the Other World, or in an empty
        // unprepared Hell, above the clouds, then defers them if they ended up above Hell.
        if (arrival == null) {
            if(!newVisit){
                boolean other=player.m_9236_().m_46472_().equals(OTHER_WORLD);
                if(!other||(OtherworldCompatibility.inHell(player)&&HellTerrain.unpreparedEmptyLower(player.m_284548_(),player.m_20183_())))recoverAboveUnpreparedHell(player,level);
                if(player.m_9236_().m_46472_().equals(OTHER_WORLD)&&!OtherworldCompatibility.inHell(player))DEFERRED_DESCENTS.add(player.m_20148_());
            }
            if (player.f_19797_ % 40 == 0) player.m_5661_(Component.m_237113_("Hell's landing is not ready. Your punishment progress is retained while the route prepares."), true);
            return;
        }
        // Records the entry point only for a cloud descent and never overwrites a present but
        // unreadable tag; a copy of any existing tag is updated.
        if(newVisit&&cloud(player)&&(!player.getPersistentData().m_128441_(CLOUD_ENTRY)||readableCloudEntry(player))){
            CompoundTag entry=player.getPersistentData().m_128469_(CLOUD_ENTRY).m_6426_();
            entry.m_128405_("Schema",1);
            entry.m_128347_("X",player.m_20185_());entry.m_128347_("Y",player.m_20186_());entry.m_128347_("Z",player.m_20189_());
            player.getPersistentData().m_128365_(CLOUD_ENTRY,entry);
        }
        // A new visit restarts the sentence through leave then enter; a forced descent keeps the
        // kill count.
        HellPunishment sentence = HellPunishment.get(player.f_8924_); if (newVisit) sentence.leave(player.m_20148_()); sentence.enter(player.m_20148_()); if (!nativeAlive(player)) sentence.markDead(player.m_20148_());
        // Grace lasts 60 * 20 = 1200 ticks of level time after arrival.
        move(player, level, arrival); player.getPersistentData().m_128356_(FALL_GRACE, level.m_46467_() + 60L * 20L);
        player.m_213846_(Component.m_237113_(evil(player)
                ? "Hell: defeat " + V1Config.value(V1Config.HELL_PUNISHMENT_KILLS) + " hostiles to earn cloud passage, or use Instant Transmission."
                : "You descend into Hell. Fly against the cloud ceiling for two seconds to return."));
    }

    /**
     * Columns below -64 whose added lower blocks are empty yield nothing. Only the first solid
     * floor found walking down is tried: fluid there or one block above rejects the column, and
     * the DismountHelper spot must keep the player's head below the ceiling, lie in Hell and have
     * a free box.
     */
    private static Vec3 supportedLowerLanding(ServerPlayer player, ServerLevel level, BlockPos column, int ceiling) {
        if(column.m_123342_()<OtherworldCompatibility.NATIVE_MIN_Y&&HellTerrain.emptyAddedLowerBlocks(level,column))return null;
        // Walk down until there is solid ground below; the landing spot must be free of fluids.
        for (int y = column.m_123342_(); y > level.m_141937_(); y--) {
            BlockPos support = new BlockPos(column.m_123341_(), y, column.m_123343_());
            if (level.m_8055_(support.m_7495_()).m_60812_(level, support.m_7495_()).m_83281_()) continue;
            if (!level.m_6425_(support).m_76178_() || !level.m_6425_(support.m_7494_()).m_76178_()) return null;
            Vec3 safe = DismountHelper.m_38441_(EntityType.f_20532_, level, support, true);
            return safe != null && safe.f_82480_ + player.m_20206_() < ceiling && OtherworldCompatibility.inHell(level,safe.f_82479_,safe.f_82480_,safe.f_82481_)
                    && level.m_45756_(player, player.m_20191_().m_82383_(safe.m_82546_(player.m_20182_()))) ? safe : null;
        }
        return null;
    }
    /**
     * Tries near the level top when the player is already in it, then falls back to SPIRIT_ARRIVAL
     * after calling m_46745_ on its position; false means both failed.
     */
    private static boolean recoverAboveUnpreparedHell(ServerPlayer player,ServerLevel level){
        Vec3 arrival=null;
        if(player.m_9236_()==level)arrival=OtherworldArrival.safeLanding(player,level,new Vec3(player.m_20185_(),level.m_151558_()-3,player.m_20189_()));
        if(arrival==null){Vec3 target=OtherworldDimension.SPIRIT_ARRIVAL;level.m_46745_(BlockPos.m_274446_(target));arrival=OtherworldArrival.safeLanding(player,level,target);}
        if(arrival==null)return false;move(player,level,arrival);return true;
    }

    public static boolean returnThroughCloud(ServerPlayer player) {
        // Re-checks the timer, permission and ceiling contact, so a caller cannot skip the hold.
        Long started=ASCENDING.get(player.m_20148_()); if(started==null||player.m_9236_().m_46467_()-started+1L<V1Config.value(V1Config.HELL_RETURN_TICKS)||!canLeave(player)||!touchingCloudFromBelow(player)) return false;
        Vec3 arrival = null; int ceiling=OtherworldCompatibility.ceiling(player.m_9236_(),player.m_146903_(),player.m_146907_());
        // At a ceiling value of -65 the recorded entry point is tried first, and failing that the
        // player goes to Enma.
        if(ceiling==OtherworldCompatibility.LOWER_CLOUD_Y){arrival=recordedCloudReturn(player);if(arrival==null)return returnToEnma(player);}
        for (int d = 0; d <= 4 && arrival == null; d++) for (int dx = -d; dx <= d && arrival == null; dx++) for (int dz = -d; dz <= d; dz++) if (Math.max(Math.abs(dx), Math.abs(dz)) == d) {
            int x = player.m_146903_() + dx, z = player.m_146907_() + dz, y = -1;
            // Keeps the highest cloud block in Y 0 to 8 of each column; the landing is centred one
            // block above it.
            for (int py = 0; py <= 8; py++) if (cloudBlock(player.m_9236_(), new BlockPos(x, py, z))) y = py;
            if (y < 0) continue; Vec3 at = new Vec3(x + 0.5D, y + 1D, z + 0.5D);
            if (player.m_9236_().m_45756_(player, player.m_20191_().m_82383_(at.m_82546_(player.m_20182_())))) { arrival = at; break; }
        }
        // Failure also clears the timer, so the player must hold against the ceiling again.
        if (arrival == null) { ASCENDING.remove(player.m_20148_()); player.m_5661_(Component.m_237113_("The cloud surface is obstructed. Move sideways and try again."), true); return false; }
        HellPunishment.get(player.f_8924_).leave(player.m_20148_()); clearKnownCloudEntry(player); move(player, player.m_284548_(), arrival);
        player.m_213846_(Component.m_237113_("You emerge above Other World's clouds. Your revival status is unchanged.")); return true;
    }

    public static void instantTransmissionPrepared(ServerPlayer player) { if(OtherworldCompatibility.inHell(player))IT_DEPARTURES.put(player.m_20148_(),player.f_8924_.m_129783_().m_46467_()+2L); }
    /**
     * Tag type 10 is a compound, 3 an int and 6 a double; coordinates must be finite, X and Z
     * within 2.9999984E7, and Y in 0 up to but not including 382.
     */
    private static boolean readableCloudEntry(ServerPlayer player){
        if(!player.getPersistentData().m_128425_(CLOUD_ENTRY,10))return false;
        CompoundTag entry=player.getPersistentData().m_128469_(CLOUD_ENTRY);
        if(!entry.m_128425_("Schema",3)||entry.m_128451_("Schema")!=1||!entry.m_128425_("X",6)||!entry.m_128425_("Y",6)||!entry.m_128425_("Z",6))return false;
        double x=entry.m_128459_("X"),y=entry.m_128459_("Y"),z=entry.m_128459_("Z");return Double.isFinite(x)&&Double.isFinite(y)&&Double.isFinite(z)&&Math.abs(x)<=2.9999984E7D&&Math.abs(z)<=2.9999984E7D&&y>=0&&y<382;
    }
    /**
     * A malformed entry is left in place.
     */
    private static void clearKnownCloudEntry(ServerPlayer player){if(readableCloudEntry(player))player.getPersistentData().m_128473_(CLOUD_ENTRY);}
    /**
     * Searches rings up to four blocks around the stored point at the stored Y for a spot with
     * cloud below and a free box.
     */
    private static Vec3 recordedCloudReturn(ServerPlayer player){
        if(!readableCloudEntry(player))return null;
        CompoundTag entry=player.getPersistentData().m_128469_(CLOUD_ENTRY);double x=entry.m_128459_("X"),y=entry.m_128459_("Y"),z=entry.m_128459_("Z");
        BlockPos base=BlockPos.m_274561_(x,y,z);player.m_284548_().m_46745_(base);
        for(int d=0;d<=4;d++)for(int dx=-d;dx<=d;dx++)for(int dz=-d;dz<=d;dz++)if(Math.max(Math.abs(dx),Math.abs(dz))==d){
            Vec3 at=new Vec3(base.m_123341_()+dx+.5D,y,base.m_123343_()+dz+.5D);if(!cloudBlock(player.m_9236_(),BlockPos.m_274446_(at).m_7495_()))continue;
            if(player.m_9236_().m_45756_(player,player.m_20191_().m_82383_(at.m_82546_(player.m_20182_()))))return at;
        }
        return null;
    }
    private static void move(ServerPlayer player, ServerLevel level, Vec3 at) {
        // Rotation is kept; velocity and f_19789_ are zeroed, and forget drops any pending request
        // or ascent timer.
        player.m_8127_(); player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_()); player.f_8906_.m_9953_();
        player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0F; forget(player); HellFlight.update(player);
    }
    private static void recoverEmbeddedCloud(ServerPlayer player){
        // Only acts at Y 9 or below while standing inside a cloud block, and not when m_20159_,
        // m_6144_, f_35935_ or the fly skill apply.
        if(player.m_20186_()>9||player.m_20159_()||player.m_6144_()||player.m_150110_().f_35935_||StatsProvider.get(StatsCapability.INSTANCE,player).map(stats->stats.getSkills().isSkillActive("fly")).orElse(false)||!cloudBlock(player.m_9236_(),player.m_20183_()))return;
        // Takes the first height up to 10 with cloud below and room for the player's box.
        for(int y=player.m_146904_()+1;y<=10;y++){
            Vec3 at=new Vec3(player.m_20185_(),y,player.m_20189_());
            if(cloudBlock(player.m_9236_(),BlockPos.m_274446_(at).m_7495_())&&player.m_9236_().m_45756_(player,player.m_20191_().m_82383_(at.m_82546_(player.m_20182_())))){move(player,player.m_284548_(),at);return;}
        }
    }
    /**
     * On failure neither the location nor the sentence changes.
     */
    public static boolean returnToEnma(ServerPlayer player) {
        if (!player.m_6084_() || !player.m_9236_().m_46472_().equals(OTHER_WORLD)) return false;
        Vec3 target = OtherworldDimension.SPIRIT_ARRIVAL;
        player.m_284548_().m_46745_(BlockPos.m_274446_(target));
        Vec3 arrival = OtherworldArrival.safeLanding(player, player.m_284548_(), target);
        if (arrival == null) {
            player.m_213846_(Component.m_237113_("Enma's arrival route is obstructed. Your location and punishment progress have been retained."));
            return false;
        }
        HellPunishment.get(player.f_8924_).leave(player.m_20148_());
        clearKnownCloudEntry(player);
        move(player, player.m_284548_(), arrival);
        player.m_213846_(Component.m_237113_("You returned to Enma. Your revival status is unchanged."));
        return true;
    }

    /**
     * LOWEST priority sees cancellations made by other handlers first. Both the monster and its
     * credited killer must be in Hell, and roamers are excluded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDeathEvent event) {
        if (event.isCanceled() || !V1Config.value(V1Config.HELL) || !(event.getEntity() instanceof Monster mob) || StoryRoamingService.isRoamer(mob) || mob.m_6336_() != MobType.f_21641_ || !OtherworldCompatibility.inHell(mob) || !(mob.m_21232_() instanceof ServerPlayer player) || !OtherworldCompatibility.inHell(player)) return;
        // The flag stops a single monster from being counted twice.
        if (mob.getPersistentData().m_128471_("NoeaHellPunishmentCounted")) return;
        mob.getPersistentData().m_128379_("NoeaHellPunishmentCounted", true);
        HellPunishment sentence = HellPunishment.get(player.f_8924_); sentence.enter(player.m_20148_());
        int required = V1Config.value(V1Config.HELL_PUNISHMENT_KILLS);
        // No credit once the requirement is met; only evil players are told their progress.
        if (sentence.kills(player.m_20148_()) >= required) return;
        int count = sentence.credit(player.m_20148_(), required);
        if (evil(player)) player.m_213846_(Component.m_237113_(count >= required ? "Punishment complete. Fly into the clouds for two seconds to leave." : "Hell punishment: " + count + " / " + required + " hostiles defeated."));
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // Cancels falls on cloud or during descent grace; a missing key reads as 0, so it never
        // grants grace.
        if (event.getEntity() instanceof ServerPlayer player && V1Config.value(V1Config.HELL) && player.m_9236_().m_46472_().equals(OTHER_WORLD)
                && (cloud(player) || player.getPersistentData().m_128454_(FALL_GRACE) >= player.m_9236_().m_46467_())) {
            // Removing the key means the grace covers only the first fall cancelled.
            event.setCanceled(true); player.getPersistentData().m_128473_(FALL_GRACE);
        }
    }

    /**
     * IT_DEPARTURES is left out so a pending departure survives dimension changes.
     */
    private static void forget(ServerPlayer player) { TAPS.remove(player.m_20148_()); REQUESTS.remove(player.m_20148_()); ASCENDING.remove(player.m_20148_()); DEFERRED_DESCENTS.remove(player.m_20148_()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) {forget(player);IT_DEPARTURES.remove(player.m_20148_());} }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if(event.getEntity() instanceof ServerPlayer player)forget(player); }
    /**
     * Copies the cloud entry onto the new player entity so the return point survives a clone.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event){if(event.getOriginal().getPersistentData().m_128425_(CLOUD_ENTRY,10))event.getEntity().getPersistentData().m_128365_(CLOUD_ENTRY,event.getOriginal().getPersistentData().m_128469_(CLOUD_ENTRY).m_6426_());}
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { TAPS.clear(); REQUESTS.clear(); ASCENDING.clear();IT_DEPARTURES.clear();DEFERRED_DESCENTS.clear(); }
}
