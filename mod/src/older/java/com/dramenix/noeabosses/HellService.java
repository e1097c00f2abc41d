/*
 * Runs a Hell layer beneath the Other World cloud floor (below y 0) and controls when players may
 * leave it. A double sneak tap on a cloud is reported through sneak into REQUESTS, and the player
 * tick then calls descend. Below the clouds the tick keeps the HellPunishment sentence entered. It
 * times how long an airborne player presses against the cloud ceiling in ASCENDING, and
 * returnThroughCloud lifts them out once the time is up and canLeave allows it. Evil players can
 * leave only after enough undead kills are credited by killed, or through a recorded Instant
 * Transmission departure. All per-player maps here are static, keyed by UUID, and cleared on
 * logout, dimension change or server stop.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.alignment.AlignmentBand;
import com.dragonminez.common.init.MainBlocks;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Monster;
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
	public static final ResourceKey<Level> OTHER_WORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld"));
	private static final Map<UUID, DeliberateDoubleTap> TAPS=new HashMap<>();
	private static final Set<UUID> REQUESTS=new HashSet<>();
	/**
	 * Other World game time of the first tick a player was found pressing against the cloud
	 * ceiling from below.
	 */
	private static final Map<UUID, Long> ASCENDING=new HashMap<>();
	/**
	 * Overworld game time until which a prepared Instant Transmission still counts as a departure
	 * from Hell.
	 */
	private static final Map<UUID, Long> IT_DEPARTURES=new HashMap<>();
	/**
	 * Persistent-data key holding the Other World game time until which fall damage is cancelled
	 * after a descent.
	 */
	private static final String FALL_GRACE="NoeaHellDescentUntil";
	private static boolean cloudBlock(Level level, BlockPos pos) { return level.getBlockState(pos).is(MainBlocks.OTHERWORLD_CLOUD.get()); }
	/**
	 * The height test only passes when the player is at most 0.3 above a whole block, since the
	 * block checked is always the one under the player's own block. For example, y 5.2 checks the
	 * block at 4 and passes, while y 5.5 fails.
	 */
	public static boolean cloud(ServerPlayer p) { if(!p.level().dimension().equals(OTHER_WORLD)||p.getY()<0||p.getY()>9||!p.isAlive()||p.isSpectator()||p.isPassenger())return false; BlockPos s=p.blockPosition().below(); return cloudBlock(p.level(),s)&&p.getY()>=s.getY()+.88&&p.getY()<=s.getY()+1.3; }
	public static boolean good(ServerPlayer p) { return alignment(p)==AlignmentBand.GOOD; }
	public static boolean evil(ServerPlayer p) { return alignment(p)==AlignmentBand.EVIL; }
	/**
	 * Players without the stats capability count as NEUTRAL, so they are neither good nor evil.
	 */
	private static AlignmentBand alignment(ServerPlayer p) { return StatsProvider.get(StatsCapability.INSTANCE,p).map(x->AlignmentBand.fromValue(((StatsData)x).getResources().getAlignment())).orElse(AlignmentBand.NEUTRAL); }
	/**
	 * Players without the stats capability are treated as alive.
	 */
	private static boolean nativeAlive(ServerPlayer p) { return StatsProvider.get(StatsCapability.INSTANCE,p).map(x->((StatsData)x).getStatus().isAlive()).orElse(true); }
	/**
	 * Only evil players are held, until their sentence reports cleared for the configured kill
	 * count.
	 */
	public static boolean canLeave(ServerPlayer p) { return !evil(p)||HellPunishment.get(p.server).cleared(p.getUUID(),V1Config.value(V1Config.HELL_PUNISHMENT_KILLS)); }
	/**
	 * The box top at or above -0.12 means the head is within about a tenth of a block of the y 0
	 * cloud layer. The cloud must be in the player's own column at y 0.
	 */
	public static boolean touchingCloudFromBelow(ServerPlayer p) { return p.level().dimension().equals(OTHER_WORLD)&&p.getY()<0&&p.getBoundingBox().maxY>=-.12&&!p.onGround()&&!p.isPassenger()&&!p.isSpectator()&&p.isAlive()&&cloudBlock(p.level(),new BlockPos(p.getBlockX(),0,p.getBlockZ())); }
	/** Counts deliberate double sneak taps while standing on an Other World cloud; anything else clears the pending state. */
	public static void sneak(ServerPlayer p,int action) {
		// Releasing (action 0), leaving the cloud, having a container open or Hell being off drops
		// the tap count, any pending request and any ascent timer together.
		if(action==0||!V1Config.value(V1Config.HELL)||!cloud(p)||p.containerMenu!=p.inventoryMenu){TAPS.remove(p.getUUID());REQUESTS.remove(p.getUUID());ASCENDING.remove(p.getUUID());return;}
		if(action!=1&&action!=2)return;
		// The tracker is created on first use; a request is queued only when it reports a
		// completed double tap within the configured window.
		if(TAPS.computeIfAbsent(p.getUUID(),ignored->new DeliberateDoubleTap()).edge(action==1,p.level().getGameTime(),V1Config.value(V1Config.HELL_TAP_WINDOW)))REQUESTS.add(p.getUUID());
	}
	/**
	 * Runs at END for server players. Kept IT departures first: the sentence is cleared only if
	 * the player is out of Hell by the overworld-time deadline, and the entry is dropped once
	 * expired or out. When Hell is off, players below are sent back to Enma. A sentenced player
	 * found outside Hell who cannot leave and is not revived is pulled back down. Below, timing is
	 * inclusive: with 40 return ticks and a start of 1000, the return is tried at 1039.
	 */
	@SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) { if(e.phase!=TickEvent.Phase.END||!(e.player instanceof ServerPlayer p))return; HellPunishment sentence=HellPunishment.get(p.server); boolean other=p.level().dimension().equals(OTHER_WORLD); Long it=IT_DEPARTURES.get(p.getUUID()); if(it!=null){ if(it>=p.server.overworld().getGameTime()&&(!other||p.getY()>=0))sentence.leave(p.getUUID()); if(it<p.server.overworld().getGameTime()||!other||p.getY()>=0)IT_DEPARTURES.remove(p.getUUID());} if(!V1Config.value(V1Config.HELL)){sentence.leave(p.getUUID());forget(p);if(other&&p.getY()<0)returnToEnma(p);return;} if(!other){forget(p);if(sentence.active(p.getUUID())&&!canLeave(p)&&!sentence.revived(p.getUUID(),nativeAlive(p)))descend(p,false); else sentence.leave(p.getUUID());return;} if(!p.isAlive()){forget(p);return;} if(p.getY()>=0){ASCENDING.remove(p.getUUID()); if(sentence.active(p.getUUID())){ if(!canLeave(p)&&!sentence.revived(p.getUUID(),nativeAlive(p))){descend(p,false);return;} sentence.leave(p.getUUID());} recoverEmbeddedCloud(p); if(cloud(p)&&p.containerMenu==p.inventoryMenu){p.fallDistance=0; if(REQUESTS.contains(p.getUUID())&&HellTerrain.ready(p.serverLevel(),p.getBlockX(),p.getBlockZ()))descend(p,true);} else {TAPS.remove(p.getUUID());REQUESTS.remove(p.getUUID());} return;} TAPS.remove(p.getUUID());REQUESTS.remove(p.getUUID());sentence.enter(p.getUUID());if(!nativeAlive(p))sentence.markDead(p.getUUID());if(p.getY()<p.level().getMinBuildHeight()+8){descend(p,false);return;} if(!touchingCloudFromBelow(p)||p.containerMenu!=p.inventoryMenu){ASCENDING.remove(p.getUUID());return;} if(!canLeave(p)){ASCENDING.remove(p.getUUID());if(p.tickCount%20==0)p.displayClientMessage(Component.literal("Hell punishment: "+sentence.kills(p.getUUID())+" / "+V1Config.value(V1Config.HELL_PUNISHMENT_KILLS)+" hostiles. Instant Transmission is also allowed."),true);return;} long now=p.level().getGameTime(); long start=ASCENDING.computeIfAbsent(p.getUUID(),ignored->now); if(now-start+1>=V1Config.value(V1Config.HELL_RETURN_TICKS))returnThroughCloud(p); else if(p.tickCount%10==0)p.displayClientMessage(Component.literal("Rising through Other World's clouds..."),true); }
	/**
	 * Needs an Other World at least 512 blocks deep. It tries square rings of radius 0 to 4 at
	 * 2-block spacing on y -12, perimeter only, loading each chunk before the collision test.
	 * Radius 1 tries offsets of ±2 blocks.
	 */
	public static void descend(ServerPlayer p,boolean newVisit) { ServerLevel level=p.server.getLevel(OTHER_WORLD); if(level==null||level.getMinBuildHeight()>-512)return; Vec3 arrival=null; for(int r=0;r<=4&&arrival==null;r++)for(int dx=-r;dx<=r&&arrival==null;dx++)for(int dz=-r;dz<=r;dz++)if(Math.max(Math.abs(dx),Math.abs(dz))==r){Vec3 at=new Vec3(p.getX()+dx*2,-12,p.getZ()+dz*2);level.getChunk(BlockPos.containing(at));if(level.noCollision(p,p.getBoundingBox().move(at.subtract(p.position())))){arrival=at;break;}}
		// A new visit clears the old sentence first so its kill count starts over. The fall grace
		// lasts 1200 ticks of Other World time.
		if(arrival==null){p.displayClientMessage(Component.literal("The space beneath these clouds is blocked. Try another spot."),true);forget(p);return;} HellPunishment sentence=HellPunishment.get(p.server); if(newVisit)sentence.leave(p.getUUID()); sentence.enter(p.getUUID()); if(!nativeAlive(p))sentence.markDead(p.getUUID()); move(p,level,arrival); p.getPersistentData().putLong(FALL_GRACE,level.getGameTime()+1200); p.sendSystemMessage(Component.literal(evil(p)?"Hell: defeat "+V1Config.value(V1Config.HELL_PUNISHMENT_KILLS)+" hostiles to earn cloud passage, or use Instant Transmission.":"You descend into Hell. Fly against the cloud ceiling for two seconds to return.")); }
	/**
	 * Rechecks the timer, permission and ceiling contact itself, since it is public. It scans
	 * rings up to radius 4 one block apart and aims at the centre of the block above the highest
	 * cloud found between y 0 and 8.
	 */
	public static boolean returnThroughCloud(ServerPlayer p) { Long started=ASCENDING.get(p.getUUID()); if(started==null||p.level().getGameTime()-started+1<V1Config.value(V1Config.HELL_RETURN_TICKS))return false; if(!canLeave(p)||!touchingCloudFromBelow(p))return false; Vec3 arrival=null; for(int r=0;r<=4&&arrival==null;r++)for(int dx=-r;dx<=r&&arrival==null;dx++)for(int dz=-r;dz<=r;dz++)if(Math.max(Math.abs(dx),Math.abs(dz))==r){int x=p.getBlockX()+dx,z=p.getBlockZ()+dz;int top=-1;for(int y=0;y<=8;y++)if(cloudBlock(p.level(),new BlockPos(x,y,z)))top=y;if(top>=0){Vec3 at=new Vec3(x+.5,top+1,z+.5);if(p.level().noCollision(p,p.getBoundingBox().move(at.subtract(p.position())))){arrival=at;break;}}}
		// Dropping the timer on failure makes the player hold against the ceiling for the full
		// time again.
		if(arrival==null){ASCENDING.remove(p.getUUID());p.displayClientMessage(Component.literal("The cloud surface is obstructed. Move sideways and try again."),true);return false;} HellPunishment.get(p.server).leave(p.getUUID()); move(p,p.serverLevel(),arrival); p.sendSystemMessage(Component.literal("You emerge above Other World's clouds. Your revival status is unchanged.")); return true; }
	/** Records a pending Instant Transmission departure from Hell so the sentence is cleared once the player has left. */
	public static void instantTransmissionPrepared(ServerPlayer p) { if(p.level().dimension().equals(OTHER_WORLD)&&p.getY()<0)IT_DEPARTURES.put(p.getUUID(),p.server.overworld().getGameTime()+2L); }
	/**
	 * Clears velocity, fall distance and the tap and ascent state so nothing carries over from
	 * before the move.
	 */
	private static void move(ServerPlayer p,ServerLevel level,Vec3 at){p.stopRiding();p.teleportTo(level,at.x,at.y,at.z,p.getYRot(),p.getXRot());p.connection.resetPosition();p.setDeltaMovement(Vec3.ZERO);p.fallDistance=0;forget(p);HellFlight.update(p);}
	/**
	 * Only acts when the player's own block is a cloud at or below y 9. It keeps x and z and rises
	 * one block at a time up to y 10, to the first clear spot with a cloud underneath.
	 */
	private static void recoverEmbeddedCloud(ServerPlayer p){ if(p.getY()>9||p.isPassenger()||!cloudBlock(p.level(),p.blockPosition()))return; for(int y=p.getBlockY()+1;y<=10;y++){Vec3 at=new Vec3(p.getX(),y,p.getZ());if(cloudBlock(p.level(),BlockPos.containing(at).below())&&p.level().noCollision(p,p.getBoundingBox().move(at.subtract(p.position())))){move(p,p.serverLevel(),at);return;}}}
	/** Returns the player to a safe spot around the fixed site near Enma. */
	public static void returnToEnma(ServerPlayer p){if(!p.level().dimension().equals(OTHER_WORLD))return;BlockPos home=new BlockPos(0,41,10);p.serverLevel().getChunk(home);Vec3 arrival=null;for(int r=0;r<=8&&arrival==null;r++)for(int dx=-r;dx<=r&&arrival==null;dx++)for(int dz=-r;dz<=r;dz++)if(Math.max(Math.abs(dx),Math.abs(dz))==r){arrival=DismountHelper.findSafeDismountLocation(EntityType.PLAYER,p.serverLevel(),home.offset(dx,0,dz),true);if(arrival!=null)break;}
		// Falls back to DeepSpaceTravel.findSafeLanding, centred on the returned block.
		if(arrival==null){BlockPos safe=DeepSpaceTravel.findSafeLanding(p.serverLevel(),home,home);arrival=new Vec3(safe.getX()+.5,safe.getY(),safe.getZ()+.5);}
		HellPunishment.get(p.server).leave(p.getUUID());move(p,p.serverLevel(),arrival);p.sendSystemMessage(Component.literal("You returned to Enma. Your revival status is unchanged."));}
	/** Credits each undead monster killed below the clouds, once, to the killing player's punishment. */
	@SubscribeEvent(priority=EventPriority.LOWEST) public static void killed(LivingDeathEvent e) { if(e.isCanceled()||!V1Config.value(V1Config.HELL)||!(e.getEntity() instanceof Monster mob)||mob.getMobType()!=MobType.UNDEAD||!mob.level().dimension().equals(OTHER_WORLD)||mob.getY()>=0||!(mob.getKillCredit() instanceof ServerPlayer p)||!p.level().dimension().equals(OTHER_WORLD)||p.getY()>=0)return; if(mob.getPersistentData().getBoolean("NoeaHellPunishmentCounted"))return; mob.getPersistentData().putBoolean("NoeaHellPunishmentCounted",true); HellPunishment sentence=HellPunishment.get(p.server); sentence.enter(p.getUUID()); int required=V1Config.value(V1Config.HELL_PUNISHMENT_KILLS); if(sentence.kills(p.getUUID())>=required)return; int count=sentence.credit(p.getUUID(),required); if(evil(p))p.sendSystemMessage(Component.literal(count>=required?"Punishment complete. Fly into the clouds for two seconds to leave.":"Hell punishment: "+count+" / "+required+" hostiles defeated.")); }
	/**
	 * Cancels a landing while the player stands on a cloud or is still within the descent grace.
	 * Removing the key makes the grace single-use: after a descent at 5000, a landing at 5300 is
	 * cancelled and the next one is not.
	 */
	@SubscribeEvent public static void fall(LivingFallEvent e) { if(!(e.getEntity() instanceof ServerPlayer p)||!V1Config.value(V1Config.HELL)||!p.level().dimension().equals(OTHER_WORLD)||!cloud(p)&&p.getPersistentData().getLong(FALL_GRACE)<p.level().getGameTime())return; e.setCanceled(true); p.getPersistentData().remove(FALL_GRACE); }
	/**
	 * Leaves IT_DEPARTURES alone so a departure prepared just before a teleport survives the move.
	 */
	private static void forget(ServerPlayer p){TAPS.remove(p.getUUID());REQUESTS.remove(p.getUUID());ASCENDING.remove(p.getUUID());}
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity() instanceof ServerPlayer p){forget(p);IT_DEPARTURES.remove(p.getUUID());}}
	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){ if(e.getEntity() instanceof ServerPlayer p)forget(p); }
	/**
	 * The maps are static, so they are emptied here to keep players from one server run out of the
	 * next one in the same process.
	 */
	@SubscribeEvent public static void stop(ServerStoppedEvent e){TAPS.clear();REQUESTS.clear();ASCENDING.clear();IT_DEPARTURES.clear();}
	private HellService(){}
}
