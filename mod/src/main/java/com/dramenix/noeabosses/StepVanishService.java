/*
 * Runs a timed-evasion mechanic called Step Vanish for a combat mod, keeping per-entity timing
 * state in a shared map keyed by UUID. Other combat services report expected hits through
 * anticipate, landed chain hits through connected, and Block presses through press. When a press
 * matches a pending threat, press cancels that hit and moves the player along a reposition route.
 * The end-of-tick handler advances locked entities along a decaying anchor, runs lesson cues,
 * prunes stale entries and pushes state to clients through sync. Timers are absolute tick values
 * compared against the level's current time n.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class StepVanishService {
    /**
     * Skill id looked up in the stats skill table; any level above zero counts as knowing the
     * move.
     */
    public static final String SKILL = "stepvanish";
    /**
     * Persistent flag set only by lessonTick after a passed lesson; unlocked needs both this flag
     * and the skill level.
     */
    public static final String TRAINED = "NoeaStepVanishTrained";

    /**
     * Result of press: NONE means the press did nothing, VANISHED means the hit was evaded, GUARD
     * means the press is treated as a block instead.
     */
    public enum Attempt { NONE, VANISHED, GUARD }
    /**
     * Serial comes from the shared counter, so a later threat always has a larger serial until the
     * server stops.
     */
    private record Threat(UUID source, long impact, long serial) {}
    /**
     * The first training cue falls 25 ticks after the start; pressed allows one success per cue.
     */
    private static final class Lesson { UUID teacher; long started, impact; int trials, successes; boolean pressed; Lesson(UUID id,long now){teacher=id;started=now;impact=now+25;}}
    private static final class State {
        /**
         * All *Until fields are absolute times; a phase is active while n is below them, and
         * writing n ends it immediately.
         */
        String dimension; long touched; long stunUntil, recoverUntil, evadeUntil, cooldownUntil, motionAt, revision; Vec3 motion=Vec3.f_82478_, anchor=Vec3.f_82478_; float facingYaw; long lastReversal=-100; int reversals; long lastHeavy=-100; int heavies; String message="";
        final DefensiveCombatPolicy.Chain chain = new DefensiveCombatPolicy.Chain();
        final ArrayDeque<Threat> threats=new ArrayDeque<>(); Lesson lesson;
        State(LivingEntity e){dimension=dimension(e);}
    }
    /**
     * The map and counter are static and shared by every level; serial numbers both threats and
     * vanish revisions and is reset only on server stop.
     */
    private static final Map<UUID,State> STATES=new HashMap<>(); private static long serial;

    public record Snapshot(boolean unlocked,long stun,long recovery,long evasion,long cooldown,int incoming,long trainingImpact,int successes) {}
    /**
     * Reads without creating state, so an untracked player gets zero timers and -1 as the training
     * impact.
     */
    public static Snapshot inspect(ServerPlayer p){var s=state(p,false); return s==null?new Snapshot(unlocked(p),0,0,0,0,0,-1,0):new Snapshot(unlocked(p),s.stunUntil,s.recoverUntil,s.evadeUntil,s.cooldownUntil,s.threats.size(),s.lesson==null?-1:s.lesson.impact,s.lesson==null?0:s.lesson.successes);}

    /**
     * The dimension key string is stored in each State and compared to drop the entry when the
     * entity moves to another dimension.
     */
    private static String dimension(LivingEntity e){return e.m_9236_().m_46472_().m_135782_().toString();}
    // States are dropped on dimension change; at most 512 are tracked at once.
    private static State state(LivingEntity e,boolean c){var s=STATES.get(e.m_20148_()); if(s!=null&&!s.dimension.equals(dimension(e))){STATES.remove(e.m_20148_());s=null;} if(s==null&&c&&STATES.size()<512){s=new State(e);STATES.put(e.m_20148_(),s);} if(s!=null&&c)s.touched=e.m_9236_().m_46467_(); return s;}
    /**
     * Creates the nested PlayerPersisted compound on first use, so the trained flag lives inside
     * it and not at the top level.
     */
    private static CompoundTag memory(Player p){CompoundTag d=p.getPersistentData(); if(!d.m_128425_("PlayerPersisted",10))d.m_128365_("PlayerPersisted",new CompoundTag()); return d.m_128469_("PlayerPersisted");}
    /**
     * The CombatDiagnostics override unlocks the move regardless of skill or training.
     */
    public static boolean unlocked(ServerPlayer p){var st=SensePowerResolver.stats(p);return CombatDiagnostics.override(p) || st!=null&&st.getSkills().getSkillLevel(SKILL)>0&&memory(p).m_128471_(TRAINED);}
    /**
     * Both stun and recovery lock actions; with no state the entity is never locked.
     */
    public static boolean actionLocked(LivingEntity e){var s=state(e,false);long n=e.m_9236_().m_46467_();return s!=null&&(n<s.stunUntil||n<s.recoverUntil);}
    /**
     * Delegates to the chain policy, which decides from its own hit history whether n falls in a
     * protected window.
     */
    public static boolean protectedFromMelee(LivingEntity target) { var s = state(target, false); long now = target.m_9236_().m_46467_(); return s != null && s.chain.protectedAt(now); }

    /**
     * Requires experimental combat, a living player with both hands empty, a created character,
     * and no stun, ki charge, action charge, technique charge or ki weapon.
     */
    private static boolean eligible(ServerPlayer p){if(!ExperimentalFeatures.combat(p)) return false; var st=SensePowerResolver.stats(p);return p.m_6084_()&&!p.m_5833_()&&!p.m_6117_()&&!UniverseMovement.exclusive(p)&&p.f_36096_==p.f_36095_&&p.m_21205_().m_41619_()&&p.m_21206_().m_41619_()&&st!=null&&st.getStatus().isHasCreatedCharacter()&&!st.getStatus().isStunned()&&!st.getStatus().isChargingKi()&&!st.getStatus().isActionCharging()&&!st.getTechniques().isTechniqueCharging()&&!st.getTechniques().isTechniqueChargeActive()&&!PlayerAttackHelper.isKiWeaponActive(p);}
    /**
     * Guarding also needs the entity to be free of stun and recovery.
     */
    public static boolean canGuard(ServerPlayer p){return eligible(p)&&!actionLocked(p);}
    /**
     * An active lesson always counts as a threat; otherwise a threat counts only if it has not
     * expired and its source still reports a pending hit on this player at that impact time.
     */
    public static boolean hasThreat(ServerPlayer p){var s=state(p,false); if(s==null)return false; long n=p.m_9236_().m_46467_(); if(s.lesson!=null)return true; return s.threats.stream().anyMatch(t->t.impact>=n&&p.m_284548_().m_8791_(t.source) instanceof LivingEntity a&&(a instanceof ServerPlayer sp?AerialCombatService.hasPendingHit(sp,p.m_20148_(),t.impact):NpcMeleeAnticipation.hasPendingHit(a,p.m_20148_(),t.impact)));}
    /**
     * Uses the horizontal unit direction from victim to attacker and the dot product with the
     * victim's facing; mobs use their head yaw, others their body yaw.
     */
    static boolean frontOf(LivingEntity attacker, LivingEntity victim){
        Vec3 toward = attacker.m_20182_().m_82546_(victim.m_20182_()).m_82542_(1,0,1).m_82541_();
        float yaw = victim instanceof Mob mob ? mob.m_6080_() : victim.m_146908_();
        return AerialCombatPolicy.frontHit(Vec3.m_82498_(0, yaw).m_82526_(toward));
    }
    /**
     * A heavy hit launches when it comes from behind or is the second within 60 ticks; a lone
     * frontal heavy returns false, and an entity whose state could not be created always launches.
     */
    static boolean heavyLaunch(LivingEntity attacker, LivingEntity victim, boolean front){
        var s=state(victim,true); if(s==null)return true; long n=victim.m_9236_().m_46467_();
        if(n-s.lastHeavy>60)s.heavies=0; s.lastHeavy=n;
        return ++s.heavies>1||!front;
    }

    /**
     * Checks run in order: eligibility and skill, already unlocked, then a nearby teacher; each
     * failure only sets a message and syncs.
     */
    public static void beginLesson(ServerPlayer player){
        var s=state(player,true); if(s==null)return; var st=SensePowerResolver.stats(player);
        if(!eligible(player)||st.getSkills().getSkillLevel(SKILL)<1){s.message="Learn Step Vanish from Goku first; train with empty hands.";sync(player,s,null);return;}
        if(unlocked(player)){s.message="Step Vanish ready: tap Block just before an incoming melee hit. Holding Block guards.";sync(player,s,null);return;}
        // Looks for living masters whose name matches ignoring case, within the bounding box grown
        // by 6 and passing m_142582_; the first match teaches.
        var teachers=player.m_284548_().m_6443_(MastersEntity.class,player.m_20191_().m_82400_(6),m->m.m_6084_()&&"goku".equalsIgnoreCase(m.getMasterName())&&player.m_142582_(m));
        if(teachers.isEmpty()){s.message="Stand near Goku to practice Step Vanish.";sync(player,s,null);return;}
        // Starting again replaces any running lesson and its counts.
        s.lesson=new Lesson(teachers.get(0).m_20148_(),player.m_9236_().m_46467_());s.message="Goku: release Block between presses. Land three of five timed escapes.";sync(player,s,null);
    }
    /**
     * Only a running lesson is cancelled; otherwise nothing is sent.
     */
    public static void cancelLesson(ServerPlayer player){var s=state(player,false);if(s!=null&&s.lesson!=null){s.lesson=null;s.message="Training cancelled.";sync(player,s,null);}}

    // Keeps one pending threat per source and at most four in total.
    public static void anticipate(LivingEntity source,LivingEntity target,long impact){var s=state(target,true);if(s==null)return;long n=target.m_9236_().m_46467_();s.threats.removeIf(t->t.impact<n||t.source.equals(source.m_20148_()));if(s.threats.size()>=4)s.threats.removeFirst();s.threats.addLast(new Threat(source.m_20148_(),impact,++serial));if(target instanceof ServerPlayer p)sync(p,s,null);}

    /**
     * The first failed check picks the result: guard fallbacks mean the Block press still acts as
     * a block, while NONE leaves nothing to do. Recovery, cost and route are checked before any
     * state changes.
     */
    public static Attempt press(ServerPlayer player,int transportVersion){
        var s=state(player,true);if(s==null||!eligible(player))return Attempt.NONE; long n=player.m_9236_().m_46467_();
        // During a lesson every press returns GUARD, and a press only counts when it falls inside
        // the timing window around the cue.
        if(s.lesson!=null){var l=s.lesson;if(!l.pressed&&DefensiveCombatPolicy.timed(n,l.impact,player.f_8943_)){l.pressed=true;l.successes++;s.message="Good timing! "+l.successes+"/3";}else s.message="Too early or late. Release, then try the next cue.";sync(player,s,null);return Attempt.GUARD;}
        if(!unlocked(player))return Attempt.NONE;
        // Among threats inside the timing window the one with the earliest impact is chosen; other
        // threats stay queued.
        Threat best=s.threats.stream().filter(t->DefensiveCombatPolicy.timed(n,t.impact,player.f_8943_)).min(Comparator.comparingLong(Threat::impact)).orElse(null);
        // Logs how many ticks remain until each queued impact, to show why nothing lined up.
        if(best==null){CombatDiagnostics.record(player,"vanish-reject","no-timed-threat remaining="+s.threats.stream().map(t->t.impact-n).toList());return Attempt.NONE;}
        // Recovery is checked after timing, so a well-timed press during recovery still guards.
        if(n<s.recoverUntil){s.message="Step Vanish is recovering.";sync(player,s,null);return Attempt.GUARD;}
        // The source must still be alive, outside exclusive movement, reporting the same pending
        // hit, within surface gap 3 and passing m_142582_; otherwise the press falls back to
        // guarding.
        Entity raw=player.m_284548_().m_8791_(best.source); if(!(raw instanceof LivingEntity source)||!source.m_6084_()||UniverseMovement.exclusive(source)||!(source instanceof ServerPlayer sourcePlayer?AerialCombatService.hasPendingHit(sourcePlayer,player.m_20148_(),best.impact):NpcMeleeAnticipation.hasPendingHit(source,player.m_20148_(),best.impact))||CombatLungeMotion.surfaceGap(player,source)>3||!player.m_142582_(source))return Attempt.GUARD;
        // Any route rejection leaves stamina and Ki untouched because cost is charged afterwards.
        CombatReposition.Route route=CombatReposition.find(player,source, true,8);
        if(route==null){CombatPresentation.failure(player);s.message="No safe rear step. Guard!";sync(player,s,null);CombatDiagnostics.record(player,"vanish-reject","unsafe-route");return Attempt.GUARD;}

        // Cost escalates with each reversal made within 60 ticks of the previous one.
        int level=n-s.lastReversal<=60?Math.min(4,s.reversals):0;
        // With escalation factor e, a third chained reversal, at level 2, multiplies both costs by
        // e squared; a gap over 60 ticks resets to level 0.
        double multiplier=Math.pow(CombatExchangeConfig.VANISH_ESCALATION.get(),level);
        // Both stamina and Ki fractions are scaled by the same multiplier, and the level string
        // tags the charge.
        if(!CombatResources.fractions(player,"vanish:"+level,CombatExchangeConfig.VANISH_COST.get()*multiplier,CombatExchangeConfig.VANISH_KI.get()*multiplier)){CombatPresentation.failure(player);s.message="Not enough stamina / Ki for Step Vanish.";sync(player,s,null);return Attempt.GUARD;}
        boolean avoided=source instanceof ServerPlayer sourcePlayer?AerialCombatService.evadePending(sourcePlayer,player.m_20148_(),best.impact):NpcMeleeAnticipation.evadePending(source,player.m_20148_(),best.impact);
        // hasPendingHit was confirmed just above, so a failed evade signals a broken invariant
        // instead of being ignored.
        if(!avoided)throw new IllegalStateException("Validated threat disappeared during synchronous reversal");
        // reversals becomes level+1, so the next chained reversal within 60 ticks charges one tier
        // higher, capped at 4.
        s.threats.remove(best);s.lastReversal=n;s.reversals=level+1;SensePowerResolver.stats(player).getStatus().setBlocking(false);
        // Stun and evasion end now, while recovery and cooldown last one tick, so actionLocked
        // stays true until the next tick.
        Vec3 old=player.m_20182_();Vec3 destination=route.destination(); s.stunUntil=n;s.motion=Vec3.f_82478_;s.recoverUntil=n+1;s.evadeUntil=n;s.cooldownUntil=n+1;s.revision=++serial;
        // The launch is cancelled before the move so the route destination is not overridden; sync
        // receives the old position so clients can draw the jump.
        AerialCombatService.cancelLaunch(player);CombatReposition.arrive(player,source,destination);CloseRangeCombatService.playGrabAnimation(player,"base.evasion_back",3f);CombatPresentation.reposition(player,source,old,route.points(),3);CombatDiagnostics.record(player,"vanish","avoided="+best.serial+" source="+best.source+" costTier="+level);s.anchor=destination;s.message="Step Vanish";player.m_284548_().m_5594_(null,player.m_20183_(),SoundEvents.f_11852_,SoundSource.PLAYERS,.35f,1.3f);sync(player,s,old);return Attempt.VANISHED;
    }

    /**
     * Returns early when nothing is locked and motion is zero; otherwise it ends stun and
     * recovery, stops drift, and re-anchors at the current position.
     */
    public static void releaseStunForRecovery(ServerPlayer player){var s=state(player,false);if(s==null)return;long n=player.m_9236_().m_46467_();if(s.stunUntil<=n&&s.recoverUntil<=n&&s.motion.m_82556_()==0)return;s.recoverUntil=n;s.stunUntil=n;s.motion=Vec3.f_82478_;s.anchor=player.m_20182_();s.revision=++serial;sync(player,s,null);}

    /**
     * First strips threats this player caused from every other entity, then sends a cleared state
     * to the client before dropping the entry.
     */
    public static void disable(ServerPlayer p){for(var s:STATES.values())s.threats.removeIf(t->t.source.equals(p.m_20148_()));var s=state(p,false);if(s!=null){long n=p.m_9236_().m_46467_();s.cooldownUntil=n;s.evadeUntil=n;s.recoverUntil=n;s.stunUntil=n;s.motion=Vec3.f_82478_;s.lesson=null;s.threats.clear();s.message="";sync(p,s,null);STATES.remove(p.m_20148_());}}
    /**
     * The chain policy decides from reversalIndex whether the target stays stunned or separates;
     * pending threats from that source are cleared either way.
     */
    public static void connected(LivingEntity source,LivingEntity target,int reversalIndex){var s=state(target,true);if(s==null)return;long n=target.m_9236_().m_46467_();var chain=s.chain.connect(n,reversalIndex);s.threats.removeIf(t->t.source.equals(source.m_20148_()));
        // Stun only extends via max. Early chain hits cancel launches and freeze drift, while
        // later ones keep the live velocity unless a launch is running.
        s.stunUntil=chain.separate()?n:Math.max(s.stunUntil,n+chain.stunTicks());s.motionAt=n;s.anchor=target.m_20182_();s.facingYaw=target.m_146908_(); if(reversalIndex<=1)AerialCombatService.cancelLaunch(target); s.motion=reversalIndex>1&&!AerialCombatService.launching(target)?target.m_20184_():Vec3.f_82478_;
        // Separation pushes the target along the source-to-target direction scaled by 1.4 with 0.2
        // added upward, unless a launch is already running.
        if(chain.separate()){s.message="Chain broken — free movement";Vec3 side=target.m_20182_().m_82546_(source.m_20182_()).m_82541_();if(!AerialCombatService.launching(target))AerialCombatService.launch((ServerLevel)source.m_9236_(),target,side.m_82490_(1.4).m_82520_(0,.2,0),n);}
        else s.message="Read the next strike";if(target instanceof ServerPlayer p)sync(p,s,null);
    }

    /**
     * Highest priority so the cancel happens before other handlers see the attack.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void melee(LivingAttackEvent event){
        // Melee covers three vanilla damage types plus the mod's strike damage.
        DamageSource damage=event.getSource();Entity attacker=damage.m_7639_();boolean melee=damage.m_276093_(DamageTypes.f_268464_)||damage.m_276093_(DamageTypes.f_268566_)||damage.m_276093_(DamageTypes.f_268511_)||MainDamageTypes.isStrikeAttackDamage(damage);
        // Cancelled when the attacker is action-locked or the target is chain-protected, and only
        // when m_7640_ of the damage is the attacker itself.
        if(melee&&attacker instanceof LivingEntity la&&damage.m_7640_()==attacker&&(actionLocked(la)||protectedFromMelee(event.getEntity())))event.setCanceled(true);
    }

    /**
     * Lowest priority so locking runs after other end-of-tick handlers.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void tick(TickEvent.ServerTickEvent event){
        if(event.phase!=TickEvent.Phase.END)return;
        // Every 20 ticks each living player gets a state and a sync, even with nothing pending, so
        // the client gets regular timing updates.
        for(var player:event.getServer().m_6846_().m_11314_())if(player.f_19797_%20==0&&player.m_6084_()){var state=state(player,true); if(state!=null)sync(player,state,null);}
        // Locked entities follow a decaying anchor; players drifting too far from it are snapped back.
        var it=STATES.entrySet().iterator();while(it.hasNext()){var entry=it.next();var s=entry.getValue();LivingEntity e=null;for(ServerLevel world:event.getServer().m_129785_()){if(!world.m_46472_().m_135782_().toString().equals(s.dimension))continue;if(world.m_8791_(entry.getKey()) instanceof LivingEntity found)e=found;break;}if(e==null||!e.m_6084_()){it.remove();continue;}long n=e.m_9236_().m_46467_();s.threats.removeIf(t->t.impact<n);if(UniverseMovement.exclusive(e)){s.evadeUntil=n;s.recoverUntil=n;s.stunUntil=n;s.lesson=null;s.threats.clear();}if(e instanceof ServerPlayer player&&s.lesson!=null)lessonTick(player,s,n);if(actionLocked(e)){Vec3 motion=AerialCombatService.launching(e)?e.m_20184_():UniverseMovement.limited((ServerLevel)e.m_9236_(),e,s.motion.m_82490_(Math.pow(.75,Math.max(0,n-s.motionAt))));s.anchor=s.anchor.m_82549_(motion);if(e instanceof ServerPlayer p){double tolerance=.65+motion.m_82553_()*(DefensiveCombatPolicy.oneWayTicks(p.f_8943_)+1);if(p.m_20182_().m_82557_(s.anchor)>tolerance*tolerance&&UniverseMovement.clear(p.m_284548_(),p,s.anchor.m_82546_(p.m_20182_())))p.m_8999_(p.m_284548_(),s.anchor.f_82479_,s.anchor.f_82480_,s.anchor.f_82481_,p.m_146908_(),p.m_146909_());var st=SensePowerResolver.stats(p);if(st!=null)st.getStatus().setBlocking(false);}else if(e instanceof Mob mob){mob.m_21573_().m_26573_();mob.m_146922_(s.facingYaw);mob.f_19859_=s.facingYaw;mob.m_5616_(s.facingYaw);mob.f_20883_=s.facingYaw;}e.m_20256_(motion);e.f_19864_=true;e.f_19789_=0;}if(e instanceof ServerPlayer p&&(actionLocked(p)||s.lesson!=null||!s.threats.isEmpty()))sync(p,s,null);if(!(e instanceof ServerPlayer)&&n-s.touched>100&&!actionLocked(e))it.remove();}
    }

    /**
     * The lesson stops if the player becomes ineligible, the teacher is gone or dead, the distance
     * check exceeds 100, or 240 ticks have passed.
     */
    private static void lessonTick(ServerPlayer p,State s,long n){var l=s.lesson;var teacher=p.m_284548_().m_8791_(l.teacher);if(!eligible(p)||teacher==null||!teacher.m_6084_()||p.m_20280_(teacher)>100||n-l.started>240){s.lesson=null;s.message="Training stopped. Return to Goku.";sync(p,s,null);return;}
        // A trial closes once n passes the cue, and the next cue is set 30 ticks later. After five
        // trials, three successes set the persistent trained flag; either way the lesson ends and
        // the result goes to chat.
        if(n>l.impact){l.trials++;if(l.trials>=5){if(l.successes>=3){memory(p).m_128379_(TRAINED,true);s.message="Step Vanish learned. Time a fresh Block press before a hit.";}else s.message="Practice again with Goku: three of five cues are required.";s.lesson=null;p.m_213846_(Component.m_237113_(s.message));}else{l.impact=n+30;l.pressed=false;s.message="Watch the next cue";}sync(p,s,null);}
    }

    /**
     * When a launch is running, MotionX/Y/Z and MotionAt carry the live velocity and now. Threats
     * whose source can't be found are left out of Incoming, and the Vanished fields appear only
     * when moved is given.
     */
    private static void sync(ServerPlayer player,State s,Vec3 moved){long n=player.m_9236_().m_46467_();var t=new CompoundTag();t.m_128405_("Kind",1);t.m_128359_("Dimension",s.dimension);t.m_128356_("Now",n);t.m_128379_("Unlocked",unlocked(player));t.m_128356_("Stun",s.stunUntil);t.m_128356_("Recovery",s.recoverUntil);t.m_128356_("Evasion",s.evadeUntil);t.m_128356_("Cooldown",s.cooldownUntil);t.m_128359_("Message",s.message);t.m_128347_("MotionX",s.motion.f_82479_);t.m_128347_("MotionY",s.motion.f_82480_);t.m_128347_("MotionZ",s.motion.f_82481_);t.m_128356_("MotionAt",s.motionAt);boolean launching=AerialCombatService.launching(player);t.m_128379_("Launching",launching);if(launching){Vec3 live=player.m_20184_();t.m_128347_("MotionX",live.f_82479_);t.m_128347_("MotionY",live.f_82480_);t.m_128347_("MotionZ",live.f_82481_);t.m_128356_("MotionAt",n);}t.m_128405_("OneWay",DefensiveCombatPolicy.oneWayTicks(player.f_8943_));t.m_128405_("RoundTripMillis",CombatLatency.millis(player));t.m_128379_("TimingAvailable",CombatLatency.millis(player)<=200);ListTag list=new ListTag();for(var threat:s.threats){Entity source=player.m_284548_().m_8791_(threat.source);if(source==null)continue;CompoundTag entry=new CompoundTag();entry.m_128362_("Source",threat.source);entry.m_128405_("Entity",source.m_19879_());entry.m_128356_("Impact",threat.impact);entry.m_128356_("Serial",threat.serial);list.add(entry);}t.m_128365_("Incoming",list);t.m_128379_("Training",s.lesson!=null);if(s.lesson!=null){t.m_128356_("TrainingImpact",s.lesson.impact);t.m_128405_("Successes",s.lesson.successes);t.m_128405_("Trials",s.lesson.trials);}if(moved!=null){t.m_128379_("Vanished",true);t.m_128356_("Revision",s.revision);t.m_128347_("FromX",moved.f_82479_);t.m_128347_("FromY",moved.f_82480_);t.m_128347_("FromZ",moved.f_82481_);}UniverseCombatNetwork.state(player,t);
    }

    /**
     * A dimension change does a full disable, which also clears threats this player caused on
     * others.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event){if(event.getEntity() instanceof ServerPlayer p)disable(p);}
    /**
     * Logout only drops the entry; threats this player caused on others remain until they expire.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){STATES.remove(event.getEntity().m_20148_());}
    /**
     * Any dying living entity loses its state, so mobs are cleaned up here as well as in the tick
     * pruning.
     */
    @SubscribeEvent public static void died(LivingDeathEvent event){STATES.remove(event.getEntity().m_20148_());}
    /**
     * The serial restarts from zero on server stop, together with emptying the map.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event){STATES.clear();serial=0;}

    /**
     * Private so the class is used only through its static members.
     */
    private StepVanishService(){}
}
