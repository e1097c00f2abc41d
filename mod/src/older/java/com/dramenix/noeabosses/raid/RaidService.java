/*
 * Runs cooperative boss raids on the server, from lobby creation through the fight, revives,
 * rewards and the trip home. Player requests and the command create or join a Session, which
 * reserves one of eight arena slots, saves each player's return point and teleports them in. A
 * server-tick handler drives every Session: it enforces arena bounds, advances the RaidEncounter,
 * moves and poses the boss entity, applies attack hits and revives, grants rewards and syncs
 * snapshots to clients. Damage and death events are rerouted so that raid health lives in the
 * encounter and players are downed instead of killed. Leaving, logging out or server shutdown all
 * end in recover, which restores the saved position and health.
 */
package com.dramenix.noeabosses.raid;

import com.dramenix.noeabosses.CloseRangeCombatService;
import com.dramenix.noeabosses.GrabService;
import com.dramenix.noeabosses.SparringMatchService;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.V1Config;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every static handler below is registered on the Forge event bus for the noeabosses mod.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class RaidService {
  /**
   * Damage type used for every raid hit on players; protect only lets damage carrying this type
   * through during a fight.
   */
  public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
      ResourceLocation.fromNamespaceAndPath("noeabosses", "raid_blast"));
  /**
   * Sessions per running server, weakly keyed so a stopped server can be collected; each inner map
   * keeps sessions in creation order, keyed by Session id.
   */
  private static final Map<MinecraftServer, Map<UUID, Session>> SERVERS = new WeakHashMap<>();
  /**
   * Key of the saved return point inside the player's PlayerPersisted tag.
   */
  private static final String RETURN = "NoeaRaidReturn";

  /**
   * Creates the server's session map on first use, so callers never see null.
   */
  private static Map<UUID, Session> sessions(MinecraftServer s) {
    return SERVERS.computeIfAbsent(s, k -> new LinkedHashMap<>());
  }
  /**
   * Linear search over all sessions for the one listing this player as a member; null when the
   * player is in none.
   */
  private static Session session(ServerPlayer p) {
    return sessions(p.f_8924_).values().stream().filter(s -> s.members.containsKey(p.m_20148_())).findFirst().orElse(null);
  }
  /**
   * Resolves a boss through its stored raid id, but only if it is still that session's current
   * boss, so an entity left over from an earlier start is treated as unowned.
   */
  private static Session session(RaidBrolyEntity b) {
    if (b.m_20194_() == null) return null;
    Session s = sessions(b.m_20194_()).get(b.raidId());
    return s != null && s.boss == b ? s : null;
  }
  public static boolean owns(RaidBrolyEntity b) { return session(b) != null; }
  public static boolean raidDamage(DamageSource source) { return source.m_276093_(DAMAGE); }
  /**
   * Decides whether a player hit on the boss counts: the fight must be running, the amount finite
   * and positive, and the attacker an active member in the same level within 2304 squared distance
   * (48 blocks), not in creative or spectator.
   */
  public static boolean mayHit(RaidBrolyEntity b, DamageSource source, float amount) {
    Session s = session(b);
    if (s == null || s.encounter.state() != RaidEncounter.State.FIGHT || !Float.isFinite(amount) || amount <= 0F
        || !(source.m_7639_() instanceof ServerPlayer p) || p.m_7500_()
        || p.m_5833_() || p.m_9236_() != b.m_9236_() || p.m_20280_(b) > 2304D) return false;
    Member m = s.members.get(p.m_20148_());
    // Members must be active, and at least 6 encounter ticks must pass between counted attacks; a
    // hit 4 ticks after the last one is refused and does not reset the timer.
    if (m == null || m.status != 0 || s.encounter.tick() - m.lastAttack < 6) return false;
    m.lastAttack = s.encounter.tick();
    return true;
  }
  /**
   * Punishes a player who tries to use a flow-state move on the boss: the boss blinks behind the
   * player, strikes for 18% of max health and knocks the player forward.
   */
  public static void counterFlow(ServerPlayer p, RaidBrolyEntity b) {
    tell(p, "Raid bosses cannot be Flow Stated! They will counter your approach.");
    // The warning is sent before any check, so even a player outside this raid sees it.
    Session s = session(b); if (s == null || s != session(p) || s.encounter.state() != RaidEncounter.State.FIGHT || p.m_9236_() != b.m_9236_() || p.m_7500_() || p.m_5833_() || s.members.get(p.m_20148_()).status != 0) return;
    // The counter spot is 2.5 blocks behind where the player is facing.
    Vec3 c = RaidArena.center(s.slot), forward = Vec3.m_82498_(0F,p.m_146908_()), target = p.m_20182_().m_82546_(forward.m_82490_(2.5));
    // The spot is pulled back inside a 39-block radius around the arena center; at 50 blocks out,
    // clamp is 0.78 and the boss lands on the 39-block ring.
    Vec3 delta = target.m_82546_(c); double range = Math.hypot(delta.f_82479_, delta.f_82481_), clamp = range > 39D ? 39D / range : 1D;
    // Height is limited to 0..20 above the center, and the boss holds this spot for 6 encounter
    // ticks (see the tick loop).
    target = c.m_82520_(delta.f_82479_ * clamp, Math.max(0D, Math.min(20D, delta.f_82480_)), delta.f_82481_ * clamp); s.counterPosition = target; s.counterUntil = s.encounter.tick() + 6;
    b.m_7678_(target.f_82479_,target.f_82480_,target.f_82481_,p.m_146908_(),0F); b.raidPose(2);
    // Clients are sent an explicit teleport so the blink shows at once instead of being
    // interpolated.
    for (ServerPlayer member : players(p.f_8924_, s)) member.f_8906_.m_9829_(new ClientboundTeleportEntityPacket(b));
    // Resetting lastHit skips the 12-tick grace in hit, so the counter always lands.
    Member m = s.members.get(p.m_20148_()); m.lastHit = -100; hit(p,s,m,.18);
    // Knockback only applies if the strike left the player active; a downed player is pinned in
    // place by the tick loop.
    if (m.status == 0) { p.m_20256_(forward.m_82490_(1.8).m_82520_(0,.5,0)); p.f_19864_ = true; p.f_19789_ = 0; p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(p)); }
    p.m_284548_().m_8767_(ParticleTypes.f_123789_,target.f_82479_,target.f_82480_+2,target.f_82481_,36,.8,1,.8,.1);
    p.m_284548_().m_6263_(null,target.f_82479_,target.f_82480_,target.f_82481_,SoundEvents.f_11852_,SoundSource.HOSTILE,1,.8F);
  }

  /**
   * Players already in a raid get their raid view; others get the lobby menu with their clear
   * count and best time.
   */
  public static void open(ServerPlayer p) {
    Session s = session(p); if (s != null) { sync(p,s,true); return; }
    CompoundTag record = record(p);
    // Only lobbies still in the LOBBY state and with fewer than 8 members are listed.
    var lobbies = sessions(p.f_8924_).values().stream().filter(r -> r.encounter.state()==RaidEncounter.State.LOBBY && r.members.size()<8).map(r -> new RaidNetwork.Lobby(r.id,r.members.get(r.leader).name,r.encounter.difficulty,r.members.size(),r.encounter.boss)).toList();
    RaidNetwork.menu(p, new RaidNetwork.MenuPacket(lobbies, record.m_128451_("Clears"), record.m_128451_("BestTicks")));
  }
  public static void request(ServerPlayer p, RaidNetwork.Request r) {
    // Requests are throttled per player by world game time stored in persistent data.
    long tick = p.f_8924_.m_129783_().m_46467_(); CompoundTag data = p.getPersistentData(); long last = data.m_128454_("NoeaRaidRequestTick");
    // A request within 8 ticks of the last accepted one is dropped; the tick >= last test lets a
    // request through if the stored time is ahead of the current clock.
    if (last > 0 && tick >= last && tick - last < 8) return; data.m_128356_("NoeaRaidRequestTick", tick);
    Session s = session(p);
    switch (r.action()) {
      // LEAVE without a session still runs recover, so a stranded player can get home; only the
      // leader may START.
      case OPEN -> open(p); case LEAVE -> { if (s!=null) leave(p,s); else recover(p); } case START -> { if (s==null || !s.leader.equals(p.m_20148_())) { tell(p,"Only the raid leader can start."); return; } start(p,s); }
      case CREATE -> {
        if (!V1Config.value(V1Config.RAIDS)) { tell(p,"Raids are disabled by the server.");return;}
        // Checks run in order: config switch, existing session (shows it instead), eligibility,
        // then arena level presence.
        if(s!=null){open(p);return;} if(!eligible(p))return; ServerLevel level=p.f_8924_.m_129880_(RaidArena.KEY); if(level==null){tell(p,"Raid arena unavailable. Restart the server after installing this build.");return;}
        // Each session holds one arena slot, so at most eight raids run at once.
        if(sessions(p.f_8924_).size()>=8){tell(p,"All eight raid arenas are occupied.");return;}
        // Picks the lowest unused slot; with slots 0, 1 and 3 in use, slot 2 is chosen.
        int slot=0; Set<Integer> used=new HashSet<>(); sessions(p.f_8924_).values().forEach(x->used.add(x.slot)); while(used.contains(slot))slot++;
        // The arena is built before the session is registered and the creator joined as first
        // member and leader.
        Session created=new Session(p,r.difficulty(),slot,r.boss()); RaidArena.build(level,slot); sessions(p.f_8924_).put(created.id,created); join(p,created);
      }
      // JOIN re-checks the chosen lobby, since it may have started, filled or closed after the
      // menu was sent.
      case JOIN -> { if (s == null && eligible(p)) { Session c=sessions(p.f_8924_).get(r.lobby()); if(c==null||c.encounter.state()!=RaidEncounter.State.LOBBY||c.members.size()>=8){tell(p,"That lobby is no longer available. Refresh the raid menu.");return;} join(p,c); } }
    }
  }
  /**
   * Requires a created, living character, a living player on foot, not sleeping, in survival or
   * adventure, and not busy elsewhere.
   */
  private static boolean eligible(ServerPlayer p) {
    boolean created = StatsProvider.get(StatsCapability.INSTANCE, p).map(d -> d.getStatus().isHasCreatedCharacter() && d.getStatus().isAlive()).orElse(false);
    if (!created) { tell(p,"Create your DMZ character and return to life before entering a raid."); return false; }
    if(!p.m_6084_()||p.m_7500_()||p.m_5833_()||p.m_20159_()||p.m_5803_()){tell(p,"Enter raids alive, on foot and in Survival or Adventure mode.");return false;}
    // Blocks entry from inside the arena level, during a sparring match, or while fusion recovery
    // belongs to another controlling player.
    V090Data fusion=V090Data.getOrMigrate(p); if(p.m_9236_().m_46472_().equals(RaidArena.KEY)||SparringMatchService.isPlayerBusyForFeature(p.m_20148_())||(fusion.fusionRecovery&&!fusion.fusionControllerUuid.isEmpty()&&!p.m_20148_().toString().equals(fusion.fusionControllerUuid))){tell(p,"Finish your current encounter before entering a raid.");return false;}
    return true;
  }
  private static void join(ServerPlayer p, Session s) {
    // Grab and close-range combat state is cleared and the return point saved before the member is
    // added and moved.
    CloseRangeCombatService.beforeArenaTransfer(p); GrabService.beforeArenaTransfer(p); saveReturn(p); s.members.put(p.m_20148_(), new Member(p));
    // Entry spot index is the new member's join position, counting from 0.
    teleport(p, p.f_8924_.m_129880_(RaidArena.KEY), RaidArena.entry(s.slot, s.members.size()-1)); tell(p, s.encounter.boss.title+" • "+s.encounter.difficulty.title+" • /noearaid opens the lobby. /noearaid leave returns home."); syncAll(p.f_8924_,s,true);
  }
  /**
   * Starts or restarts the fight with all current members; only callable by the leader via
   * request.
   */
  private static void start(ServerPlayer leader, Session s) {
    // Restarting is allowed from a finished (terminal) encounter as well as from the lobby.
    if (s.encounter.state()!=RaidEncounter.State.LOBBY && !s.encounter.terminal()) return;
    // Every member must be online, alive and not in creative or spectator, otherwise nothing
    // starts.
    List<ServerPlayer> players=players(leader.f_8924_,s); if(players.size()!=s.members.size() || players.stream().anyMatch(x->!x.m_6084_()||x.m_7500_()||x.m_5833_())){ tell(leader,"All party members must be online and ready in Survival or Adventure."); return; }
    // Flags and counter state are reset and any previous boss removed before a fresh boss entity
    // is created in the arena level.
    if (!s.encounter.start(players.size())) return; s.rewarded=false; s.counterUntil=0; s.counterPosition=null; if(s.boss!=null)s.boss.m_146870_(); ServerLevel level=leader.f_8924_.m_129880_(RaidArena.KEY); s.boss=RaidContent.BROLY.get().m_20615_(level);
    // If the boss cannot be created the encounter is wiped, so the party lands in a terminal state
    // and can try again.
    if (s.boss==null) { s.encounter.wipe(); tell(leader,"The raid boss could not be created."); return; }
    // The boss is placed at the arena center facing yaw 180 and bound to this session id so
    // session(b) can find it; a failed spawn also wipes.
    Vec3 c=RaidArena.center(s.slot); s.boss.m_7678_(c.f_82479_,c.f_82480_,c.f_82481_,180,0); s.boss.bind(s.id); s.boss.boss(s.encounter.boss); s.boss.m_6593_(Component.m_237113_(s.encounter.boss.title)); if(!level.m_7967_(s.boss)){ s.encounter.wipe(); return; }
    // Each member is reset to active with the difficulty's revive count, cleared hit history and
    // cooldowns, teleported to their entry slot in order and fully healed.
    int i=0; for(ServerPlayer p:players){ Member m=s.members.get(p.m_20148_()); m.baseline=baseline(p); m.status=0; m.revives=s.encounter.difficulty.revives; m.reviveProgress=0; m.contribution=0; m.activeTicks=0; m.hits.clear(); m.lastHit=-100; m.lastAttack=-100; teleport(p,level,RaidArena.entry(s.slot,i++)); p.m_21153_(p.m_21233_()); }
    syncAll(leader.f_8924_,s,true);
  }
  /**
   * Damage scale for contribution: the higher of melee and ki damage, at least 1, or 4 when stats
   * are unavailable.
   */
  private static double baseline(ServerPlayer p) { return StatsProvider.get(StatsCapability.INSTANCE,p).map(d->Math.max(1D,Math.max(d.getMeleeDamage(),d.getKiDamage()))).orElse(4D); }
  /**
   * Online members only, in join order; offline members are silently skipped.
   */
  private static List<ServerPlayer> players(MinecraftServer server, Session s) { return s.members.keySet().stream().map(server.m_6846_()::m_11259_).filter(Objects::nonNull).toList(); }

  /**
   * Runs once per server tick, at the END phase.
   */
  @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
    if (e.phase != TickEvent.Phase.END) return; MinecraftServer server=e.getServer();
    ServerLevel raid=server.m_129880_(RaidArena.KEY);
    // Every 20 server ticks, removes any mob other than the raid boss from the arena level.
    if(raid!=null&&server.m_129921_()%20==0)for(Entity entity:ImmutableList.copyOf(raid.m_8583_()))if(entity instanceof Mob&&!(entity instanceof RaidBrolyEntity))entity.m_146870_();
    // Iterates a copy because ticking can close sessions and remove them from the map.
    for(Session s:List.copyOf(sessions(server).values()))tick(server,s);
  }
  private static void tick(MinecraftServer server,Session s) {
    // age counts ticks since creation and feeds the lobby timeout; a session with no online
    // members closes at once.
    s.age++; List<ServerPlayer> players=new ArrayList<>(players(server,s)); if(players.isEmpty()){ close(server,s); return; }
    Vec3 c=RaidArena.center(s.slot); for(ServerPlayer p:List.copyOf(players)){
      // Members found outside the arena level, or in creative or spectator, are removed from the
      // raid and sent home.
      if(!p.m_9236_().m_46472_().equals(RaidArena.KEY)){ leave(p,s); players.remove(p); continue; }
      Member m=s.members.get(p.m_20148_()); if(p.m_7500_()||p.m_5833_()){leave(p,s);players.remove(p);continue;}
      if(m.status==0&&s.encounter.state()==RaidEncounter.State.FIGHT)m.activeTicks++;
      // Downed members are frozen: motion zeroed and pulled back if they drift more than 0.3
      // squared distance from their down spot.
      if(m.status==1&&m.downPosition!=null){p.m_20256_(Vec3.f_82478_);if(p.m_20182_().m_82557_(m.downPosition)>.3)teleport(p,p.m_284548_(),m.downPosition);}
      // Eliminated members are held on the spectator balcony: a ring 44 to 62 blocks from center,
      // within 6 blocks of 8 above the floor.
      double r=Math.hypot(p.m_20185_()-c.f_82479_,p.m_20189_()-c.f_82481_);if(m.status==2){if(r<44D||r>62D||Math.abs(p.m_20186_()-(c.f_82480_+8))>6)teleport(p,p.m_284548_(),RaidArena.balcony(s.slot));continue;}
      // Leaving the 41-block radius or the -3..+25 height band sends a member back to their entry
      // slot, with a 10% hit first if they were fighting.
      if(r>41D||p.m_20186_()<c.f_82480_-3||p.m_20186_()>c.f_82480_+25){ if(s.encounter.state()==RaidEncounter.State.FIGHT&&m.status==0){tell(p,"Arena boundary • return to the fight!");hit(p,s,m,.10);} if(m.status!=2)teleport(p,p.m_284548_(),RaidArena.entry(s.slot,new ArrayList<>(s.members.keySet()).indexOf(m.id))); }
    }
    // Leaving above can close the whole session; if it did, the rest of the tick is skipped.
    if(!sessions(server).containsKey(s.id))return;
    // The state before advancing is kept so transitions can be detected below; only active members
    // are passed as targets, with positions relative to the arena center.
    RaidEncounter.State state=s.encounter.state(); List<RaidEncounter.Target> targets=players.stream().filter(p->s.members.get(p.m_20148_()).status==0).map(p->new RaidEncounter.Target(p.m_20148_(),p.m_20185_()-c.f_82479_,p.m_20189_()-c.f_82481_)).toList();
    s.encounter.advance(targets);
    // A fight whose boss is missing or dead is wiped.
    if(s.encounter.state()==RaidEncounter.State.FIGHT&&(s.boss==null||!s.boss.m_6084_()))s.encounter.wipe();
    if(s.boss!=null&&s.boss.m_6084_()){
      // Boss position priority: counter spot while its window lasts, then the first active rush,
      // otherwise the center.
      Vec3 move=c; if(s.counterPosition!=null&&s.encounter.tick()<s.counterUntil)move=s.counterPosition; else for(RaidAttack a:s.encounter.attacks())if(a.kind()==RaidAttack.Kind.RUSH&&a.active(s.encounter.tick())){RaidGeometry.Zone z=a.zone();double q=(s.encounter.tick()-a.fire())/(double)(a.end()-a.fire());move=c.m_82520_(z.x()+Math.cos(z.angle())*z.outer()*q,0,z.z()+Math.sin(z.angle())*z.outer()*q);break;}
      // When the counter window ends the spot is cleared and clients are sent a teleport so the
      // boss visibly snaps back.
      boolean counterReturn=s.counterPosition!=null&&s.encounter.tick()>=s.counterUntil; s.boss.m_146884_(move); s.boss.m_20256_(Vec3.f_82478_); if(counterReturn){ s.counterPosition=null; for(ServerPlayer member:players)member.f_8906_.m_9829_(new ClientboundTeleportEntityPacket(s.boss)); ((ServerLevel)s.boss.m_9236_()).m_8767_(ParticleTypes.f_123789_,move.f_82479_,move.f_82480_+2,move.f_82481_,24,.6,.8,.6,.08); }
      // Boss health mirrors the encounter's fraction, never below 1; e.g. max health 200 with
      // encounter health 300 of 1000 gives 60.
      s.boss.m_21153_(Math.max(1F,(float)(s.boss.m_21233_()*s.encounter.health()/Math.max(1D,s.encounter.maxHealth()))));
      List<RaidAttack> attacks=s.encounter.attacks();
      // Pose priority: counter strike 2, phase transition 1, terminal state or stagger 3, any
      // active attack 2, any pending attack 1, otherwise idle 0.
      int pose=s.encounter.tick()<s.counterUntil?2:s.encounter.state()==RaidEncounter.State.TRANSITION?1:s.encounter.terminal()||s.encounter.tick()<s.encounter.staggerUntil()?3:attacks.stream().anyMatch(a->a.active(s.encounter.tick()))?2:attacks.stream().anyMatch(a->a.fire()>s.encounter.tick())?1:0; s.boss.raidPose(pose);
      // The faced player rotates every 100 encounter ticks; with 3 players at tick 250, index
      // 250/100 mod 3 = 2.
      if(!players.isEmpty()){ ServerPlayer target=players.get(Math.floorMod(s.encounter.tick()/100,players.size())); float yaw=(float)(Math.atan2(target.m_20189_()-move.f_82481_,target.m_20185_()-move.f_82479_)*180/Math.PI)-90F; s.boss.m_146922_(yaw);s.boss.m_5618_(yaw);s.boss.m_5616_(yaw);}
    }
    // Each active attack hits each active member at most once, tracked by attack id in hits.
    // Meteor and requiem reach everyone, other kinds only players whose box, shifted to
    // arena-relative coordinates, meets the attack shape. Meteor downs outright. Requiem deals 90%
    // outside 7.5 blocks of center; inside it is 25% when solo, else 65% split by the stacked
    // count, so 3 stacked take about 21.7% each. Other attacks scale difficulty damage by the
    // attack's factor and 1.25 when enraged.
    if(s.encounter.state()==RaidEncounter.State.FIGHT){for(RaidAttack a:s.encounter.attacks())if(a.active(s.encounter.tick())){ long stacked=players.stream().filter(p->s.members.get(p.m_20148_()).status==0&&Math.hypot(p.m_20185_()-c.f_82479_,p.m_20189_()-c.f_82481_)<=7.5).count(); for(ServerPlayer p:players){Member m=s.members.get(p.m_20148_());var bb=p.m_20191_().m_82386_(-c.f_82479_,-c.f_82480_,-c.f_82481_); boolean inside=a.at(s.encounter.tick()).intersects(new RaidGeometry.Bounds(bb.f_82288_,bb.f_82289_,bb.f_82290_,bb.f_82291_,bb.f_82292_,bb.f_82293_)); if(m.status==0&&!m.hits.contains(a.id())&&(inside||a.kind()==RaidAttack.Kind.REQUIEM||a.kind()==RaidAttack.Kind.METEOR)){m.hits.add(a.id()); if(a.kind()==RaidAttack.Kind.METEOR){down(p,s,m);tell(p,"GALACTIC METEOR • Charge not broken. Keep damaging Broly during the countdown!");}else if(a.kind()==RaidAttack.Kind.REQUIEM){ boolean stackedHere=Math.hypot(p.m_20185_()-c.f_82479_,p.m_20189_()-c.f_82481_)<=7.5; hit(p,s,m,stackedHere?(s.encounter.partySize()==1?.25:.65/Math.max(1,stacked)):.90);}else hit(p,s,m,s.encounter.difficulty.damage*a.damageScale()*(s.encounter.enraged()?1.25:1));}}}
    // Revives are only processed while the fight is running.
    revive(players,s);}
    // The rewarded flag keeps the reward from repeating on later ticks while the state remains
    // VICTORY.
    if(s.encounter.state()==RaidEncounter.State.VICTORY&&!s.rewarded){reward(server,s);syncAll(server,s,true);for(ServerPlayer p:players)p.m_6330_(SoundEvents.f_12496_,SoundSource.PLAYERS,.65F,.8F);} 
    // Sounds play only on the tick the state changes into WIPE or FIGHT.
    if(state!=s.encounter.state()){ if(s.encounter.state()==RaidEncounter.State.WIPE){syncAll(server,s,true);for(ServerPlayer p:players)p.m_6330_(SoundEvents.f_12556_,SoundSource.PLAYERS,.65F,.8F);} else if(s.encounter.state()==RaidEncounter.State.FIGHT)for(ServerPlayer p:players)p.m_6330_(SoundEvents.f_11894_,SoundSource.HOSTILE,.8F,.65F); }
    // Lightweight syncs go out every 5 encounter ticks. Everyone is sent home once a terminal
    // state passes its deadline, or when a lobby is older than 12000 ticks.
    if(s.encounter.tick()%5==0)syncAll(server,s,false); if((s.encounter.terminal()&&s.encounter.tick()>s.encounter.deadline())||(s.encounter.state()==RaidEncounter.State.LOBBY&&s.age>12_000))for(ServerPlayer p:List.copyOf(players))leave(p,s);
  }
  /**
   * Deals a fraction of the player's max health as raid damage, scaled by the RAID_DAMAGE config;
   * e.g. 20 max health, fraction 0.10, config 1 and blocking gives 1.2.
   */
  private static void hit(ServerPlayer p,Session s,Member m,double fraction){
    // At most one hit per 12 encounter ticks per member; later hits inside the window are dropped.
    if(s.encounter.tick()-m.lastHit<12)return; m.lastHit=s.encounter.tick();
    // Blocking comes from the DMZ stats when present, otherwise from the vanilla blocking check.
    boolean guard=StatsProvider.get(StatsCapability.INSTANCE,p).map(d->d.getStatus().isBlocking()).orElse(p.m_21254_()); float amount=(float)(p.m_21233_()*fraction*V1Config.value(V1Config.RAID_DAMAGE)*(guard?.60:1)); p.f_19802_=0;
    // The source uses the raid damage type with the boss as attacker, which is what protect lets
    // through.
    DamageSource source=new DamageSource(p.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE),s.boss);
    if(amount>0)p.m_6469_(source,Math.max(1,amount)); // Invulnerability frames are cleared so back-to-back raid hits land; blocking cuts the damage by 40%.
  }
  /**
   * A downed member revives after 60 consecutive ticks with an active, sneaking teammate within
   * 3.5 blocks; any tick without one resets progress. A revive uses one charge, restores half
   * health, starts a fresh hit grace and gives the helper 5 contribution.
   */
  private static void revive(List<ServerPlayer> players,Session s){ for(ServerPlayer down:players){Member m=s.members.get(down.m_20148_());if(m.status!=1)continue;ServerPlayer helper=players.stream().filter(p->p!=down&&s.members.get(p.m_20148_()).status==0&&p.m_6144_()&&p.m_20280_(down)<12.25).findFirst().orElse(null);if(helper==null){m.reviveProgress=0;continue;}m.reviveProgress++;if(m.reviveProgress>=60){m.status=0;m.reviveProgress=0;m.revives--; m.lastHit=s.encounter.tick(); down.m_21153_(down.m_21233_()*.5F);s.members.get(helper.m_20148_()).contribution+=5;tell(down,helper.m_36316_().getName()+" revived you.");down.m_6330_(SoundEvents.f_12513_,SoundSource.PLAYERS,.45F,1.2F);}}}
  /**
   * Runs last so it sees the final amount. Only hits from active members count: the amount is
   * normalised as 6 × amount / baseline (40 damage with baseline 20 gives 12) and applied to the
   * encounter, whose return value becomes contribution. The entity itself takes only 0.01, since
   * its health is reset from the encounter each tick; all other sources are cancelled.
   */
  @SubscribeEvent(priority=EventPriority.LOWEST) public static void bossDamage(LivingHurtEvent e){ if(!(e.getEntity() instanceof RaidBrolyEntity b))return; Session s=session(b); if(s!=null&&e.getSource().m_7639_() instanceof ServerPlayer p){Member m=s.members.get(p.m_20148_()); if(m==null||m.status!=0){e.setCanceled(true);return;} double contribution=s.encounter.damage(6*Math.max(0,e.getAmount())/m.baseline); m.contribution+=contribution; e.setAmount(.01F);} else e.setCanceled(true); }
  /**
   * Inside the arena a member takes damage only while active, during the fight and from a
   * raid-blast source; everything else is cancelled.
   */
  @SubscribeEvent(priority=EventPriority.HIGHEST) public static void protect(LivingAttackEvent e){ if(!(e.getEntity() instanceof ServerPlayer p))return; Session s=session(p); if(s==null||!p.m_9236_().m_46472_().equals(RaidArena.KEY))return; Member m=s.members.get(p.m_20148_()); if(m.status!=0||s.encounter.state()!=RaidEncounter.State.FIGHT||!raidDamage(e.getSource()))e.setCanceled(true); }
  /**
   * Death in the arena is cancelled and turned into a down.
   */
  @SubscribeEvent(priority=EventPriority.HIGHEST) public static void knockout(LivingDeathEvent e){ if(!(e.getEntity() instanceof ServerPlayer p))return; Session s=session(p); if(s==null||!p.m_9236_().m_46472_().equals(RaidArena.KEY))return; e.setCanceled(true); down(p,s,s.members.get(p.m_20148_())); }
  /**
   * Leaves the player at 5% health (at least 1); with revives left they are downed at arena floor
   * height, otherwise eliminated to the balcony.
   */
  private static void down(ServerPlayer p,Session s,Member m){ p.m_21153_(Math.max(1,p.m_21233_()*.05F));m.status=m.revives>0?1:2;m.reviveProgress=0;m.downPosition=new Vec3(p.m_20185_(),RaidArena.center(s.slot).f_82480_,p.m_20189_()); if(m.status==1)teleport(p,p.m_284548_(),m.downPosition); if(m.status==2)teleport(p,p.m_284548_(),RaidArena.balcony(s.slot)); tell(p,m.status==1?"DOWNED • A teammate can sneak beside you for 3 seconds to revive.":"ELIMINATED • Watch your teammates or open /noearaid."); }
  /**
   * Members qualify with positive contribution and at least 200 active ticks. The clear count
   * rises, best time keeps the lowest non-zero value, and highest difficulty is stored 1-based.
   * Cores and TP both scale by difficulty rank (ordinal + 1); cores that don't fit are dropped at
   * the player.
   */
  private static void reward(MinecraftServer server,Session s){ s.rewarded=true; for(ServerPlayer p:players(server,s)){Member m=s.members.get(p.m_20148_());if(m.contribution<=0||m.activeTicks<200){tell(p,"No reward: participate in the encounter to earn a clear.");continue;}CompoundTag d=record(p);d.m_128405_("Clears",d.m_128451_("Clears")+1);int best=d.m_128451_("BestTicks"),time=s.encounter.fightTicks();if(best==0||time<best)d.m_128405_("BestTicks",time);d.m_128405_("HighestDifficulty",Math.max(d.m_128451_("HighestDifficulty"),s.encounter.difficulty.ordinal()+1));ItemStack core=new ItemStack(RaidContent.CORE.get(),s.encounter.difficulty.ordinal()+1);if(!p.m_150109_().m_36054_(core))p.m_36176_(core,false);StatsProvider.get(StatsCapability.INSTANCE,p).ifPresent(x->{x.getResources().addTrainingPoints(V1Config.value(V1Config.RAID_TP).floatValue()*(s.encounter.difficulty.ordinal()+1));NetworkHandler.sendToPlayer(new ResourceSyncS2C(p),p);});tell(p,"RAID CLEARED • Legendary Core + "+V1Config.value(V1Config.RAID_TP)*(s.encounter.difficulty.ordinal()+1)+" TP"); } }
  private static void syncAll(MinecraftServer server,Session s,boolean open){for(ServerPlayer p:players(server,s))sync(p,s,open);} 
  private static void sync(ServerPlayer p,Session s,boolean open){RaidNetwork.send(p,snapshot(p,s,open));} 
  public static RaidSnapshot inspect(ServerPlayer p) { Session s=session(p); return s==null?RaidSnapshot.clear():snapshot(p,s,false); }
  /**
   * Offline members appear with 0 health and position 0, 0; max health is sent as at least 1.
   */
  private static RaidSnapshot snapshot(ServerPlayer p,Session s,boolean open){Vec3 c=RaidArena.center(s.slot);RaidEncounter r=s.encounter;List<RaidSnapshot.Member>m=new ArrayList<>();for(Member x:s.members.values()){ServerPlayer player=p.f_8924_.m_6846_().m_11259_(x.id);m.add(new RaidSnapshot.Member(x.id,x.name,x.status,player==null?0:player.m_21223_()/player.m_21233_(),x.reviveProgress,player==null?0:player.m_20185_()-c.f_82479_,player==null?0:player.m_20189_()-c.f_82481_,x.revives));}return new RaidSnapshot(s.id,s.leader,r.state(),r.difficulty,r.tick(),r.phase(),r.deadline(),r.fightTicks(),r.health(),Math.max(1D,r.maxHealth()),c.f_82479_,c.f_82480_,c.f_82481_,r.attacks(),m,open,r.boss,r.checkRemaining(),r.checkRequired(),r.staggerUntil());}
  /**
   * Creates the PlayerPersisted tag on first access.
   */
  private static CompoundTag persisted(ServerPlayer p){CompoundTag r=p.getPersistentData();if(!r.m_128441_("PlayerPersisted"))r.m_128365_("PlayerPersisted",new CompoundTag());return r.m_128469_("PlayerPersisted");}
  /**
   * The raid record lives inside PlayerPersisted and is created on first access.
   */
  private static CompoundTag record(ServerPlayer p){CompoundTag all=persisted(p);if(!all.m_128441_("NoeaRaidRecord"))all.m_128365_("NoeaRaidRecord",new CompoundTag());return all.m_128469_("NoeaRaidRecord");}
  /**
   * Stores dimension, position, rotation and health fraction (max health floored at 1) as the
   * return point.
   */
  private static void saveReturn(ServerPlayer p){CompoundTag d=new CompoundTag();d.m_128359_("Dimension",p.m_9236_().m_46472_().m_135782_().toString());d.m_128347_("X",p.m_20185_());d.m_128347_("Y",p.m_20186_());d.m_128347_("Z",p.m_20189_());d.m_128350_("Yaw",p.m_146908_());d.m_128350_("Pitch",p.m_146909_());d.m_128350_("HealthFraction",p.m_21223_()/Math.max(1.0F,p.m_21233_()));persisted(p).m_128365_(RETURN,d);p.f_8924_.m_6846_().m_11302_();} 
  /**
   * Clears the client raid view and combat state. Without a return point, a player still in the
   * arena goes to the overworld spawn. A missing dimension, or one that is the arena, falls back
   * to the overworld; non-finite or out-of-world coordinates fall back to its spawn. Health is
   * restored to the saved fraction clamped to 0.01..1, at least 1, and the return point is then
   * removed.
   */
  private static void recover(ServerPlayer p){RaidNetwork.send(p,RaidSnapshot.clear());CloseRangeCombatService.beforeArenaTransfer(p);GrabService.beforeArenaTransfer(p);CompoundTag all=persisted(p);if(!all.m_128441_(RETURN)){if(p.m_9236_().m_46472_().equals(RaidArena.KEY))teleport(p,p.f_8924_.m_129783_(),Vec3.m_82539_(p.f_8924_.m_129783_().m_220360_()).m_82520_(0,1,0));return;}CompoundTag d=all.m_128469_(RETURN);ResourceLocation id=ResourceLocation.m_135820_(d.m_128461_("Dimension"));ServerLevel level=id==null?null:p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,id));boolean fallback=level==null||level.m_46472_().equals(RaidArena.KEY);if(fallback)level=p.f_8924_.m_129783_();Vec3 original=new Vec3(d.m_128459_("X"),d.m_128459_("Y"),d.m_128459_("Z"));if(fallback||!Double.isFinite(original.f_82479_)||!Double.isFinite(original.f_82480_)||!Double.isFinite(original.f_82481_)||Math.abs(original.f_82479_)>2.9999E7||Math.abs(original.f_82481_)>2.9999E7||original.f_82480_<level.m_141937_()||original.f_82480_>=level.m_151558_())original=Vec3.m_82539_(level.m_220360_()).m_82520_(0,1,0);p.m_8999_(level,original.f_82479_,original.f_82480_,original.f_82481_,d.m_128457_("Yaw"),d.m_128457_("Pitch"));p.f_19789_=0F;p.m_20256_(Vec3.f_82478_);p.m_21153_(Math.max(1,p.m_21233_()*Math.max(.01F,Math.min(1F,d.m_128457_("HealthFraction")))));all.m_128473_(RETURN);p.f_8924_.m_6846_().m_11302_();} 
  /**
   * Removing an unknown member does nothing. The last member out closes the session; otherwise
   * leadership passes to the earliest remaining joiner. The player is always sent home.
   */
  private static void leave(ServerPlayer p,Session s){if(s.members.remove(p.m_20148_())==null)return;if(s.members.isEmpty())close(p.f_8924_,s);else{if(s.leader.equals(p.m_20148_()))s.leader=s.members.keySet().iterator().next();syncAll(p.f_8924_,s,false);} recover(p);} 
  /**
   * Removes the boss entity and frees the arena slot.
   */
  private static void close(MinecraftServer server,Session s){if(s.boss!=null)s.boss.m_146870_();sessions(server).remove(s.id);} 
  /**
   * Every raid teleport faces yaw 180 and clears motion and fall distance to avoid carried fall
   * damage.
   */
  private static void teleport(ServerPlayer p,ServerLevel level,Vec3 pos){p.m_8999_(level,pos.f_82479_,pos.f_82480_,pos.f_82481_,180,0);p.m_20256_(Vec3.f_82478_);p.f_19789_=0;} 
  private static void tell(ServerPlayer p,String text){p.m_213846_(Component.m_237113_(text));} 

  /**
   * A player logging in outside any session is sent to their saved return point, if one exists.
   */
  @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p&&session(p)==null)recover(p);} 
  @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity() instanceof ServerPlayer p){Session s=session(p);if(s!=null)leave(p,s);}} 
  /**
   * Sends every online member home, then drops this server's session map.
   */
  @SubscribeEvent public static void stopping(ServerStoppingEvent e){for(Session s:List.copyOf(sessions(e.getServer()).values()))for(ServerPlayer p:players(e.getServer(),s))leave(p,s);SERVERS.remove(e.getServer());} 

  /**
   * Blocks mob spawns in the arena other than the raid boss.
   */
  @SubscribeEvent public static void arenaSpawn(EntityJoinLevelEvent e){if(e.getLevel().m_46472_().equals(RaidArena.KEY)&&e.getEntity() instanceof Mob&&!(e.getEntity() instanceof RaidBrolyEntity))e.setCanceled(true);} 
  @SubscribeEvent public static void breakBlock(BlockEvent.BreakEvent e){if(e.getPlayer().m_9236_().m_46472_().equals(RaidArena.KEY))e.setCanceled(true);} 
  @SubscribeEvent public static void placeBlock(BlockEvent.EntityPlaceEvent e){if(e.getLevel() instanceof Level l&&l.m_46472_().equals(RaidArena.KEY))e.setCanceled(true);} 
  @SubscribeEvent public static void arenaUse(PlayerInteractEvent.RightClickBlock e){if(e.getLevel().m_46472_().equals(RaidArena.KEY))e.setCanceled(true);} 
  /**
   * Blocks buckets, block items and fire starters in the arena.
   */
  @SubscribeEvent public static void arenaItems(PlayerInteractEvent.RightClickItem e){if(!e.getLevel().m_46472_().equals(RaidArena.KEY))return;var item=e.getItemStack().m_41720_();if(item instanceof BucketItem||item instanceof BlockItem||item instanceof FlintAndSteelItem||item instanceof FireChargeItem)e.setCanceled(true);} 
  @SubscribeEvent public static void explosion(ExplosionEvent.Start e){if(e.getLevel().m_46472_().equals(RaidArena.KEY))e.setCanceled(true);} 
  /**
   * /noearaid opens the menu; /noearaid leave leaves the raid or, outside one, runs recover.
   */
  @SubscribeEvent public static void commands(RegisterCommandsEvent e){e.getDispatcher().register(Commands.m_82127_("noearaid").executes(c->{open(c.getSource().m_81375_());return 1;}).then(Commands.m_82127_("leave").executes(c->{ServerPlayer p=c.getSource().m_81375_();Session s=session(p);if(s!=null)leave(p,s);else recover(p);return 1;})));}

  /**
   * Per-member raid state: status 0 active, 1 downed, 2 eliminated; hits holds ids of attacks
   * already landed this fight.
   */
  private static final class Member {final UUID id;final String name;double baseline=1,contribution;int lastAttack=-100,lastHit=-100,activeTicks,revives,reviveProgress,status;final Set<Integer>hits=new HashSet<>();Vec3 downPosition;Member(ServerPlayer p){id=p.m_20148_();name=p.m_36316_().getName();}}
  /**
   * A raid party bound to one arena slot; members keep join order, which sets entry slots and
   * leader succession.
   */
  private static final class Session{final UUID id=UUID.randomUUID();UUID leader;final int slot;final RaidEncounter encounter;final LinkedHashMap<UUID,Member>members=new LinkedHashMap<>();RaidBrolyEntity boss;boolean rewarded;int age;int counterUntil;Vec3 counterPosition;Session(ServerPlayer p,RaidDifficulty d,int slot,RaidBoss boss){leader=p.m_20148_();encounter=new RaidEncounter(d,boss);this.slot=slot;}}
}
