/*
 * Enforces a two-strike penalty on Destroyer players who erase a planet when the policy calls it a
 * violation. The first strike spawns a short-lived Grand Priest with a warning. The second starts
 * a hearing driven by the server tick: Whis appears, the player is sent to the tournament
 * dimension, a scripted audience plays, and the sequence ends by revoking the role and forcing a
 * death. SEQUENCES and ENVOYS live only in memory, while player persistent data keeps the warning
 * count, the active flag and the player's invulnerability and gravity flags from before the
 * hearing. That lets login resume an interrupted hearing, and lets logout and server stop undo the
 * forced flags.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.mixin.MastersEntityAccessor;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DestroyerDisciplineService {
    /**
     * Both keys are package-private, so other classes in this package can read or write the same
     * player data entries.
     */
    static final String WARNING_COUNT_TAG="NoeaDestroyerMisconductWarnings";static final String ACTIVE_TAG="NoeaDestroyerDisciplineActive";
    private static final String WAS_INVULNERABLE_TAG="NoeaDestroyerDisciplineWasInvulnerable",WAS_NO_GRAVITY_TAG="NoeaDestroyerDisciplineWasNoGravity";
    /**
     * ENVOY_TAG marks spawned priests and Whis so that removal and expiry only discard those
     * entities; ENVOY_EXPIRES_TAG holds the game time at which each one discards itself.
     */
    private static final String ENVOY_TAG="noeabosses.destroyer_discipline_envoy",ENVOY_EXPIRES_TAG="NoeaDestroyerDisciplineEnvoyExpires";
    /**
     * Ticks count from the start of a sequence: transfer happens at 55, and if the player never
     * arrives the erasure is forced at 455, which is 400 ticks after transfer.
     */
    private static final int TRANSFER_TICK=55,TRANSFER_TIMEOUT_TICK=455;private static final Map<UUID,Sequence> SEQUENCES=new HashMap<>();
    /**
     * Tracks only Grand Priest warnings, keyed by player UUID; a newer warning replaces the entry,
     * leaving the older priest to the per-entity expiry check.
     */
    private static final Map<UUID,Envoy> ENVOYS=new HashMap<>();
    public static void recordPlanetErasure(ServerPlayer player,long planetId,int previousStatus,boolean sanctionedTrial){
        if(player==null||!DestroyerDisciplinePolicy.isViolation(DestroyerRoleService.assignment(player).rank(),previousStatus,sanctionedTrial))return;
        // The count is capped at 2 and reset only by completeErasure, so the sequence goes 0→1
        // (warning), then 1→2 and 2→min(2,3)=2 (discipline).
        int warnings=Math.min(2,player.getPersistentData().m_128451_(WARNING_COUNT_TAG)+1);player.getPersistentData().m_128405_(WARNING_COUNT_TAG,warnings);
        if(warnings==1)spawnGrandPriestWarning(player,planetId);else startDiscipline(player,planetId);}
    private static void spawnGrandPriestWarning(ServerPlayer player,long planetId){
        ServerLevel level=player.m_284548_();MastersEntity priest=NoeaEntities.GRAND_PRIEST.get().m_20615_(level);UUID envoyId=null;
        // The priest stands 2.2 blocks to the opposite side from where Whis appears (+2), with yaw
        // turned 180° so it faces the player.
        if(priest!=null){Vec3 position=beside(player,-2.2);priest.m_7678_(position.f_82479_,position.f_82480_,position.f_82481_,player.m_146908_()+180F,0F);
            priest.m_6593_(Component.m_237113_("Grand Priest").m_130940_(ChatFormatting.LIGHT_PURPLE));priest.m_20340_(true);priest.m_20331_(true);priest.m_21530_();priest.m_20049_(ENVOY_TAG);
            // The expiry is also stored on the entity so it despawns even without a map entry;
            // envoyId is set only if the level accepted the spawn.
            priest.getPersistentData().m_128356_(ENVOY_EXPIRES_TAG,level.m_46467_()+140L);if(level.m_7967_(priest))envoyId=priest.m_20148_();}
        // The dimension is kept as its id string so expireEnvoys can find the level again by
        // comparing strings.
        if(envoyId!=null)ENVOYS.put(player.m_20148_(),new Envoy(level.m_46472_().m_135782_().toString(),envoyId,level.m_46467_()+140L));level.m_5594_(null,player.m_20183_(),SoundEvents.f_11860_,SoundSource.PLAYERS,.8F,1.35F);
        title(player,"GRAND PRIEST'S WARNING","A liberated world was erased without sanction.",10,70,20);
        player.m_213846_(Component.m_237113_("Grand Priest: Destroyer, planet "+planetId+" was under your protection. This is your only warning. Another unlawful erasure will be judged by the Zenos.").m_130944_(ChatFormatting.LIGHT_PURPLE,ChatFormatting.BOLD));}
    private static void startDiscipline(ServerPlayer player,long planetId){
        // Returns early while a hearing is running, so a repeat violation neither spawns a second
        // Whis nor resets the tick.
        if(SEQUENCES.containsKey(player.m_20148_()))return;Mob whis=MainEntities.MASTER_WHIS.get().m_20615_(player.m_284548_());UUID whisId=null;
        if(whis!=null){if(whis instanceof MastersEntity master)((MastersEntityAccessor)master).noeabosses$setMasterName("whis");Vec3 position=beside(player,2D);
            whis.m_7678_(position.f_82479_,position.f_82480_,position.f_82481_,player.m_146908_()+180F,0F);whis.m_6593_(Component.m_237113_("Whis").m_130940_(ChatFormatting.AQUA));
            whis.m_20340_(true);whis.m_21557_(true);whis.m_20331_(true);whis.m_21530_();whis.m_20049_(ENVOY_TAG);
            // Whis gets a 600-tick expiry but no ENVOYS entry; it is tracked by whisId in the
            // Sequence and removed on completion, logout or stop.
            whis.getPersistentData().m_128356_(ENVOY_EXPIRES_TAG,player.m_284548_().m_46467_()+600L);if(player.m_284548_().m_7967_(whis))whisId=whis.m_20148_();}
        // When ACTIVE_TAG is already set, the flags saved before the first hearing are kept rather
        // than overwritten with the player's current state.
        boolean resuming=player.getPersistentData().m_128471_(ACTIVE_TAG);if(!resuming){player.getPersistentData().m_128379_(WAS_INVULNERABLE_TAG,player.m_20147_());player.getPersistentData().m_128379_(WAS_NO_GRAVITY_TAG,player.m_20068_());}
        // Both paths read the flags back from persistent data, and each sequence starts at tick 0,
        // not arrived, with arrivalTick -1.
        player.getPersistentData().m_128379_(ACTIVE_TAG,true);SEQUENCES.put(player.m_20148_(),new Sequence(0,planetId,whisId,player.getPersistentData().m_128471_(WAS_INVULNERABLE_TAG),player.getPersistentData().m_128471_(WAS_NO_GRAVITY_TAG),false,-1));
        player.m_284548_().m_5594_(null,player.m_20183_(),SoundEvents.f_11860_,SoundSource.PLAYERS,1F,.85F);title(player,"WHIS HAS ARRIVED","The Zenos have summoned you.",10,55,15);
        player.m_213846_(Component.m_237113_("Whis: I warned you not to mistake destruction for lawlessness. We are going now.").m_130944_(ChatFormatting.AQUA,ChatFormatting.BOLD));}
    /**
     * Runs once per server tick in the END phase and checks envoy expiry before advancing
     * hearings.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event){if(event.phase!=TickEvent.Phase.END)return;MinecraftServer server=event.getServer();expireEnvoys(server);
        // Offline players are skipped without advancing their tick.
        Iterator<Map.Entry<UUID,Sequence>> iterator=SEQUENCES.entrySet().iterator();while(iterator.hasNext()){Map.Entry<UUID,Sequence> entry=iterator.next();ServerPlayer player=server.m_6846_().m_11259_(entry.getKey());if(player==null)continue;
            // The tick advances before any check, so the first tick processed is 1.
            // Invulnerability, no gravity and zero velocity are forced again every tick to hold
            // the player still.
            Sequence sequence=entry.getValue().nextTick();entry.setValue(sequence);player.m_20331_(true);player.m_20242_(true);player.m_20256_(Vec3.f_82478_);
            if(sequence.tick()==30)player.m_213846_(Component.m_237113_("Whis: Your second unlawful erasure has been entered into the divine record.").m_130940_(ChatFormatting.AQUA));
            if(sequence.tick()==TRANSFER_TICK)TournamentOfPowerEvents.travel(player);
            // Arrival is detected on the first tick the player is in the tournament dimension,
            // whatever moved them there. The player is then placed at the centre of the lobby
            // floor block, 1.0625 above it, facing yaw 180.
            if(!sequence.arrived()&&player.m_9236_().m_46472_().equals(TournamentOfPowerEvents.DIMENSION)){BlockPos audience=TournamentOfPowerArenaBuilder.LOBBY_FLOOR;
                player.m_8999_(player.m_284548_(),audience.m_123341_()+.5,audience.m_123342_()+1.0625,audience.m_123343_()+.5,180F,0F);sequence=sequence.arrive(sequence.tick());entry.setValue(sequence);
                title(player,"DIVINE MISCONDUCT HEARING","The two Zenos are deciding your fate.",10,55,15);}
            // Audience ticks count from arrival and are 0 on the arrival tick. For example,
            // arriving at tick 57 gives Zeno at 92, the title at 127, the record line at 162 and
            // the erasure at 192. The continue skips the timeout once the player has arrived.
            if(sequence.arrived()){int audienceTick=sequence.tick()-sequence.arrivalTick();
                if(audienceTick==35)player.m_213846_(Component.m_237113_("Zeno: You were told once. You did it again. That's no fun.").m_130944_(ChatFormatting.AQUA,ChatFormatting.BOLD));
                else if(audienceTick==70)title(player,"WORLD SAVE ERASURE AUTHORIZED","Locating world data...",5,45,10);
                else if(audienceTick==105)player.m_213846_(Component.m_237113_("[Divine Authority] Erasure sequence 99% \u2014 player record selected. World data spared.").m_130944_(ChatFormatting.RED,ChatFormatting.BOLD));
                else if(audienceTick>=135){completeErasure(player,sequence);iterator.remove();}continue;}
            // The player never reached the hearing dimension in time
            if(sequence.tick()>=TRANSFER_TIMEOUT_TICK){title(player,"ZENO'S ERASURE","The hearing could not be delayed.",5,35,10);completeErasure(player,sequence);iterator.remove();}}}
    /**
     * Clearing ACTIVE_TAG and zeroing the count makes the next violation a warning again. Removing
     * the saved-flag keys lets a later hearing capture fresh values; both happen before the role
     * is revoked and the death is forced.
     */
    private static void completeErasure(ServerPlayer player,Sequence sequence){removeEnvoy(player.m_20194_(),sequence.whisId());
        player.getPersistentData().m_128379_(ACTIVE_TAG,false);player.getPersistentData().m_128405_(WARNING_COUNT_TAG,0);
        player.m_20331_(sequence.wasInvulnerable());player.m_20242_(sequence.wasNoGravity());player.getPersistentData().m_128473_(WAS_INVULNERABLE_TAG);player.getPersistentData().m_128473_(WAS_NO_GRAVITY_TAG);
        DestroyerRoleService.revokeForMisconduct(player);player.m_213846_(Component.m_237113_("Zeno erased your Destroyer office. Your world remains intact; you must respawn.").m_130944_(ChatFormatting.RED,ChatFormatting.BOLD));
        DivineImmortalityEvents.forceCosmicDeath(player);}
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){if(!(event.getEntity() instanceof ServerPlayer player))return;
        // Saved flags are restored first; the hearing resumes only if the player still holds the
        // Destroyer rank, with planet id -1 because the planet is not kept in persistent data.
        if(player.getPersistentData().m_128471_(ACTIVE_TAG)){player.m_20331_(player.getPersistentData().m_128471_(WAS_INVULNERABLE_TAG));player.m_20242_(player.getPersistentData().m_128471_(WAS_NO_GRAVITY_TAG));
            if(DestroyerRoleService.assignment(player).rank()==DestroyerRank.DESTROYER){startDiscipline(player,-1L);player.m_213846_(Component.m_237113_("Whis resumed the interrupted divine hearing. Logging out cannot dismiss Zeno's summons.").m_130940_(ChatFormatting.AQUA));}
            else{player.getPersistentData().m_128379_(ACTIVE_TAG,false);player.getPersistentData().m_128473_(WAS_INVULNERABLE_TAG);player.getPersistentData().m_128473_(WAS_NO_GRAVITY_TAG);
                player.m_213846_(Component.m_237113_("An interrupted divine hearing was cleared because no Destroyer office remains.").m_130940_(ChatFormatting.GRAY));}}}
    /**
     * ACTIVE_TAG is left set, so the next login resumes the hearing; only Whis and the forced
     * flags are undone here.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){if(!(event.getEntity() instanceof ServerPlayer player))return;
        Sequence sequence=SEQUENCES.remove(player.m_20148_());if(sequence!=null){removeEnvoy(player.m_20194_(),sequence.whisId());player.m_20331_(sequence.wasInvulnerable());player.m_20242_(sequence.wasNoGravity());}}
    /**
     * Player data keeps ACTIVE_TAG, so hearings cut off by shutdown resume on the next login.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event){
        for(Map.Entry<UUID,Sequence> entry:SEQUENCES.entrySet()){ServerPlayer player=event.getServer().m_6846_().m_11259_(entry.getKey());
            if(player!=null){player.m_20331_(entry.getValue().wasInvulnerable());player.m_20242_(entry.getValue().wasNoGravity());}
            removeEnvoy(event.getServer(),entry.getValue().whisId());}
        for(Envoy envoy:ENVOYS.values())removeEnvoy(event.getServer(),envoy.entityId());SEQUENCES.clear();ENVOYS.clear();}
    /**
     * Runs server-side only and catches any tagged envoy loaded in a level, including Whis and
     * entities left from before a restart; a missing expiry tag reads 0 and never expires.
     */
    @SubscribeEvent public static void expireLoadedEnvoy(LivingEvent.LivingTickEvent event){if(event.getEntity().m_9236_().f_46443_||!event.getEntity().m_19880_().contains(ENVOY_TAG))return;
        long expires=event.getEntity().getPersistentData().m_128454_(ENVOY_EXPIRES_TAG);if(expires>0L&&event.getEntity().m_9236_().m_46467_()>=expires)event.getEntity().m_146870_();}
    // Position offset sideways from the player's view direction
    private static Vec3 beside(ServerPlayer player,double side){Vec3 look=player.m_20154_();Vec3 lateral=new Vec3(-look.f_82481_,0,look.f_82479_).m_82541_().m_82490_(side);
        return player.m_20182_().m_82549_(lateral).m_82520_(0,.2,0);}
    /**
     * Drops an entry and discards its entity once its game time reaches expiresAt, or when its
     * level can no longer be found.
     */
    private static void expireEnvoys(MinecraftServer server){Iterator<Map.Entry<UUID,Envoy>> iterator=ENVOYS.entrySet().iterator();
        while(iterator.hasNext()){Envoy envoy=iterator.next().getValue();ServerLevel level=findLevel(server,envoy.dimension());
            if(level==null||level.m_46467_()>=envoy.expiresAt()){removeEnvoy(server,envoy.entityId());iterator.remove();}}}
    /**
     * Matches on the dimension id's string form and returns null when no loaded level has it.
     */
    private static ServerLevel findLevel(MinecraftServer server,String dimension){for(ServerLevel level:server.m_129785_())if(level.m_46472_().m_135782_().toString().equals(dimension))return level;return null;}
    /**
     * Searches every level but discards only an entity carrying ENVOY_TAG, so another entity found
     * under the UUID is left alone; it stops at the first match.
     */
    private static void removeEnvoy(MinecraftServer server,UUID entityId){if(server==null||entityId==null)return;
        for(ServerLevel level:server.m_129785_()){Entity entity=level.m_8791_(entityId);if(entity!=null&&entity.m_19880_().contains(ENVOY_TAG)){entity.m_146870_();return;}}}
    /**
     * The timing and subtitle are sent before the title text, so the title appears with both
     * already set.
     */
    private static void title(ServerPlayer player,String title,String subtitle,int fadeIn,int stay,int fadeOut){player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(fadeIn,stay,fadeOut));player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_(subtitle)));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_(title).m_130944_(ChatFormatting.RED,ChatFormatting.BOLD)));}
    /**
     * Immutable: nextTick and arrive return copies, so callers must store the result back into the
     * map entry, as tick does.
     */
    private record Sequence(int tick,long planetId,UUID whisId,boolean wasInvulnerable,boolean wasNoGravity,boolean arrived,int arrivalTick){Sequence nextTick(){return new Sequence(tick+1,planetId,whisId,wasInvulnerable,wasNoGravity,arrived,arrivalTick);}Sequence arrive(int at){return new Sequence(tick,planetId,whisId,wasInvulnerable,wasNoGravity,true,at);}}
    private record Envoy(String dimension,UUID entityId,long expiresAt){}
    private DestroyerDisciplineService(){}
}
