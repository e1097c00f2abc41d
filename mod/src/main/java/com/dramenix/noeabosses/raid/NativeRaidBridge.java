/*
 * Connects DragonMinez native raids to Noea raid sessions so that the native raid drives waves and
 * persistence while the Noea encounter drives the fight, boss bar and rewards. start creates and
 * registers a native raid for a live session. After a reload, loadNative stores the raw saved tag
 * in PENDING, and attach (reached through restoreAll or nativeReady) validates it and rebuilds the
 * session into OWNERS. The native hooks (nativeReady, nativeSpawn, nativeMayWin, nativeReward,
 * nativeEnded, saveNative) then consult OWNERS, and close or clear drop that shared static state.
 */
package com.dramenix.noeabosses.raid;

import com.dramenix.noeabosses.V1Config;
import com.dramenix.noeabosses.mixin.NoeaNativeRaidAccess;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.server.world.raid.Raid;
import com.dragonminez.server.world.raid.RaidSavedData;
import com.dragonminez.server.world.raid.RaidTeams;
import com.dragonminez.server.world.raid.RaidType;
import com.dragonminez.server.world.raid.RaidTypes;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

// Binds DragonMinez native raids to Noea encounter sessions. Saved encounter state
// that is missing, malformed or mismatched pauses the raid and is kept unchanged.
public final class NativeRaidBridge {
    public static final String KEY = "NoeaEncounter";
    /**
     * Keyed by object identity, not equals, so each live Raid instance maps to exactly one
     * session.
     */
    private static final Map<Raid, RaidService.Session> OWNERS=new IdentityHashMap<>();
    /**
     * Raw copies of saved Noea tags awaiting attach. An entry stays here after a failed attach so
     * saveNative can write it back unchanged.
     */
    private static final Map<Raid, Tag> PENDING=new IdentityHashMap<>();
    /**
     * Raids already logged as paused, so each problem is logged once per raid instead of on every
     * tick.
     */
    private static final Set<Raid> WARNED=Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Chunk ticket type keyed by the raid UUID, used at the raid centre while the raid advances
     * and again in close.
     */
    private static final TicketType<java.util.UUID> TICKET=TicketType.m_9465_("noea_native_raid", Comparator.naturalOrder(), 40);
    private NativeRaidBridge() {}

    /**
     * Refuses when the native raid type is incompatible with the echo setting or when the
     * session's previous raid is still running. A finished previous raid is unregistered first so
     * OWNERS does not keep it. The new raid gets a random UUID, a copy of the member ids in
     * insertion order and NORMAL difficulty, and is added to both OWNERS and the saved raid data.
     */
    static boolean start(ServerLevel level, RaidService.Session session) {
        boolean echoes=V1Config.value(V1Config.RAID_ECHOES); String id=NativeRaidDefinitions.id(session.encounter.boss,echoes);
        if (!NativeRaidDefinitions.compatible(RaidTypes.get(id),echoes)) return false;
        if (session.nativeRaid!=null && !session.nativeRaid.isFinished()) return false;
        if (session.nativeRaid!=null) OWNERS.remove(session.nativeRaid);
        Raid raid=new Raid(UUID.randomUUID(),id,RaidArena.KEY,BlockPos.m_274446_(RaidArena.center(session.slot)),new LinkedHashSet<>(session.members.keySet()),Difficulty.NORMAL);
        session.nativeRaid=raid; session.encounter.nativeOpening(echoes); session.ready=true;
        OWNERS.put(raid,session); RaidSavedData.get(level.m_7654_()).addRaid(raid);
        return true;
    }

    /**
     * Per-tick gate for the native raid; true lets it advance. Raids of other types always pass.
     * ready is cleared first, so every early return leaves the session not ready.
     */
    public static boolean nativeReady(Raid raid, ServerLevel level) {
        if (!NativeRaidDefinitions.owns(raid.getTypeId())) return true;
        if (raid.isFinished()) return false;
        RaidService.Session s=attach(raid,level.m_7654_()); if (s==null) return false;
        s.ready=false;
        // The echo variant is recognised by comparing the stored type id with the echo id for this
        // boss, not by reading the current config.
        boolean echoes=raid.getTypeId().equals(NativeRaidDefinitions.id(s.encounter.boss,true));
        if (!NativeRaidDefinitions.compatible(RaidTypes.get(raid.getTypeId()),echoes)) {
            if (WARNED.add(raid)) LogUtils.getLogger().error("Noea raid {} paused: its native definition was disabled or changed. Saved encounter retained.", raid.getRaidId());
            return false;
        }
        // The raid must belong to the arena dimension and be ticked by the arena level itself.
        if (!raid.getDimension().equals(RaidArena.KEY) || level!=level.m_7654_().m_129880_(RaidArena.KEY)) return false;
        // Only advance while at least one living participant is inside the arena level.
        boolean online=s.members.keySet().stream().map(level.m_7654_().m_6846_()::m_11259_).anyMatch(p -> p!=null && p.m_9236_()==level && p.m_6084_());
        if (!online) return false;
        // Applies the chunk ticket at the raid centre only once a living member is present.
        level.m_7726_().m_8387_(TICKET,new ChunkPos(raid.getCenter()),5,raid.getRaidId());
        // On victory the native win fires only when the raid is on its last wave, passing the
        // members present and alive. The method still returns false, so the native raid does not
        // advance again after the win.
        if (s.encounter.state()==RaidEncounter.State.VICTORY) {
            RaidType type=RaidTypes.get(raid.getTypeId());
            if (type!=null && raid.getCurrentWave()==type.waveCount()) {
                ((NoeaNativeRaidAccess)raid).noea$win(level,s.members.keySet().stream().map(level.m_7654_().m_6846_()::m_11259_).filter(p -> p!=null && p.m_9236_()==level && p.m_6084_() && !p.m_5833_()).toList());
                s.ready=true;
            }
            return false;
        }
        // Until the saved boss and echoes are found in the level, the raid waits and ready stays
        // false.
        if (!resolveEntities(s,level)) return false;
        if (s.encounter.state()==RaidEncounter.State.WIPE) { raid.cancel(level); return false; }
        s.ready=true;
        return true;
    }

    /**
     * Iterates over a copy because attach can log or register sessions while saved raids are being
     * read.
     */
    static void restoreAll(MinecraftServer server) {
        for (Raid raid : List.copyOf(RaidSavedData.get(server).getRaids()))
            if (!raid.isFinished() && NativeRaidDefinitions.owns(raid.getTypeId())) attach(raid,server);
    }

    static boolean retainedParticipant(MinecraftServer server, java.util.UUID player) {
        return RaidSavedData.get(server).getRaids().stream().anyMatch(raid -> !raid.isFinished() && NativeRaidDefinitions.owns(raid.getTypeId()) && raid.getParticipants().contains(player));
    }

    /**
     * Slots 0 to 7 are compared with the block position of each arena centre. For example, a raid
     * centred on slot 3's centre reserves only slot 3.
     */
    static Set<Integer> reservedSlots(MinecraftServer server) {
        Set<Integer> slots=new HashSet<>();
        for (Raid raid : RaidSavedData.get(server).getRaids()) {
            if (raid.isFinished() || !NativeRaidDefinitions.owns(raid.getTypeId())) continue;
            boolean matched=false;
            for (int i = 0; i < 8; i++) if (raid.getCenter().equals(BlockPos.m_274446_(RaidArena.center(i)))) {
                slots.add(i);
                matched=true;
            }
            // A raid whose centre matches no arena slot reserves every slot.
            if (!matched) for (int i=0;i<8;i++) slots.add(i);
        }
        return slots;
    }

    /**
     * Rebuilds a session from the pending tag, or returns the one already attached. Any failure
     * throws inside the try and lands in the single catch. The catch logs once and returns null,
     * leaving PENDING untouched so the original data is saved again.
     */
    private static RaidService.Session attach(Raid raid, MinecraftServer server) {
        RaidService.Session existing=OWNERS.get(raid); if (existing!=null) return existing;
        Tag raw=PENDING.get(raid);
        try {
            if (!(raw instanceof CompoundTag tag)) throw new IllegalArgumentException("Missing/opaque Noea encounter");
            // Each RaidStateCodec.types call gets an NBT tag-type id and the keys expected to have
            // that type.
            RaidStateCodec.types(tag,3,"Schema","Slot","Age","CounterUntil","EchoPhase");
            RaidStateCodec.types(tag,10,"Director"); RaidStateCodec.types(tag,1,"Rewarded");
            // Only schema 1 is accepted, and Id and Leader must be UUIDs.
            if (tag.m_128451_("Schema")!=1 || !tag.m_128403_("Id") || !tag.m_128403_("Leader")) throw new IllegalArgumentException("Unknown Noea raid schema/identity");
            int slot=tag.m_128451_("Slot"); if (slot<0 || slot>=8) throw new IllegalArgumentException("Invalid arena slot");
            // The stored slot must describe the same arena the native raid is centred on.
            // Otherwise two sessions could end up claiming one arena.
            if (!raid.getDimension().equals(RaidArena.KEY) || !raid.getCenter().equals(BlockPos.m_274446_(RaidArena.center(slot)))) throw new IllegalArgumentException("Native/Noea arena mismatch");
            RaidEncounter director=RaidEncounter.load(tag.m_128469_("Director"));
            if (!raid.getTypeId().equals(NativeRaidDefinitions.id(director.boss,false)) && !raid.getTypeId().equals(NativeRaidDefinitions.id(director.boss,true))) throw new IllegalArgumentException("Native/Noea boss mismatch");
            // retained keeps a full copy of the tag, so keys this code does not read survive the
            // next saveNative.
            RaidService.Session s=new RaidService.Session(tag.m_128342_("Id"),tag.m_128342_("Leader"),director,slot); s.retained=tag.m_6426_(); s.nativeRaid=raid;
            s.age=tag.m_128451_("Age"); s.counterUntil=tag.m_128451_("CounterUntil"); s.echoPhase=tag.m_128451_("EchoPhase"); s.rewarded=tag.m_128471_("Rewarded");
            if (tag.m_128441_("Counter")) { RaidStateCodec.types(tag,10,"Counter"); s.counterPosition=RaidStateCodec.vector(tag.m_128469_("Counter")); }
            if (tag.m_128441_("BossEntity")) { if (!tag.m_128403_("BossEntity")) throw new IllegalArgumentException("Invalid boss UUID"); s.restoredBoss=tag.m_128342_("BossEntity"); }
            ListTag members=RaidStateCodec.compounds(tag,"Members",8);
            for (int i=0;i<members.size();i++) { CompoundTag m=members.m_128728_(i); RaidStateCodec.types(m,8,"Name"); RaidStateCodec.types(m,6,"Baseline","Contribution"); RaidStateCodec.types(m,3,"LastAttack","LastHit","LastEchoHit","ActiveTicks","Revives","ReviveProgress","Status"); RaidStateCodec.types(m,11,"Hits");
                if (!m.m_128403_("Id")) throw new IllegalArgumentException("Invalid member UUID"); RaidService.Member member=new RaidService.Member(m.m_128342_("Id"),m.m_128461_("Name")); member.retained=m.m_6426_();
                member.baseline=m.m_128459_("Baseline"); member.contribution=m.m_128459_("Contribution"); member.lastAttack=m.m_128451_("LastAttack"); member.lastHit=m.m_128451_("LastHit"); member.lastEchoHit=m.m_128451_("LastEchoHit"); member.activeTicks=m.m_128451_("ActiveTicks"); member.revives=m.m_128451_("Revives"); member.reviveProgress=m.m_128451_("ReviveProgress"); member.status=m.m_128451_("Status");
                // Limits the restored member state: baseline above 0; contribution, active ticks
                // and revive progress not negative; revives 0 to 2; revive progress up to 60;
                // status 0 to 2; name up to 64 characters.
                if (member.baseline<=0 || member.contribution<0 || member.activeTicks<0 || member.revives<0 || member.revives>2 || member.reviveProgress<0 || member.reviveProgress>60 || member.status<0 || member.status>2 || member.name.length()>64) throw new IllegalArgumentException("Invalid member state");
                int[] hits=m.m_128465_("Hits"); if (hits.length>8192) throw new IllegalArgumentException("Too many attack receipts");
                for (int hit : hits) member.hits.add(hit);
                if (m.m_128441_("Down")) { RaidStateCodec.types(m,10,"Down"); member.downPosition=RaidStateCodec.vector(m.m_128469_("Down")); }
                // A repeated member id is rejected instead of silently replacing the earlier
                // entry.
                if (s.members.put(member.id,member)!=null) throw new IllegalArgumentException("Duplicate participant"); }
            // The native participant set must equal the restored member ids exactly and include
            // the leader.
            if (s.members.isEmpty() || !s.members.containsKey(s.leader) || !raid.getParticipants().equals(s.members.keySet())) throw new IllegalArgumentException("Native/Noea participant mismatch");
            s.restoredEchoes=RaidStateCodec.compounds(tag,"Echoes",5).m_6426_();
            for (int i=0;i<s.restoredEchoes.size();i++) validateEcho(s.restoredEchoes.m_128728_(i));
            // Runs before this session is registered, so any match is another session that already
            // owns the id or the arena slot.
            for (RaidService.Session other : RaidService.sessions(server).values()) if (other.id.equals(s.id) || other.slot==s.slot) throw new IllegalArgumentException("Duplicate arena/session ownership");
            OWNERS.put(raid,s); RaidService.sessions(server).put(s.id,s); PENDING.remove(raid); return s;
        } catch (RuntimeException problem) {
            if (WARNED.add(raid)) LogUtils.getLogger().error("Noea raid {} paused with original saved data: {}", raid.getRaidId(), problem.getMessage());
            return null;
        }
    }

    /**
     * Accepts an echo only if Entity is a UUID, Target is absent or a UUID, Slot is 0 to 4,
     * Maximum is above 0 and Health lies between 0 and Maximum.
     */
    private static void validateEcho(CompoundTag tag) {
        RaidStateCodec.types(tag,3,"Slot","ImpactAt","ReadyAt","FireUntil"); RaidStateCodec.types(tag,6,"Maximum","Health");
        if (tag.m_128403_("Entity") && (!tag.m_128441_("Target") || tag.m_128403_("Target")) && tag.m_128451_("Slot")>=0 && tag.m_128451_("Slot")<5 && !(tag.m_128459_("Maximum")<=0) && !(tag.m_128459_("Health")<0) && !(tag.m_128459_("Health")>tag.m_128459_("Maximum"))) return;
        throw new IllegalArgumentException("Invalid echo state");
    }

    /**
     * Returns false while the saved entities are not yet loaded in the level. The restored fields
     * stay set, so the next nativeReady call tries again.
     */
    private static boolean resolveEntities(RaidService.Session s, ServerLevel level) {
        if (s.restoredBoss!=null) { if (!(level.m_8791_(s.restoredBoss) instanceof RaidBrolyEntity b) || (!s.id.equals(b.raidId()) || b.echo())) return false; s.boss=b; s.restoredBoss=null; }
        // Echoes are resolved all or nothing: one echo that is missing or mismatched returns false
        // before any are added to the session.
        if (s.restoredEchoes!=null) { List<RaidService.Echo> resolved=new ArrayList<>();
            for (int i=0;i<s.restoredEchoes.size();i++) {
                CompoundTag tag=s.restoredEchoes.m_128728_(i);
                if (!(level.m_8791_(tag.m_128342_("Entity")) instanceof RaidBrolyEntity entity) || (!s.id.equals(entity.raidId()) || !entity.echo())) return false;
                // The saved health is written after construction, so the restored value replaces
                // the constructor's starting value.
                RaidService.Echo echo=new RaidService.Echo(entity,tag.m_128451_("Slot"),tag.m_128459_("Maximum"),0); echo.retained=tag.m_6426_(); echo.health=tag.m_128459_("Health"); echo.impactAt=tag.m_128451_("ImpactAt"); echo.readyAt=tag.m_128451_("ReadyAt"); echo.fireUntil=tag.m_128451_("FireUntil"); if (tag.m_128403_("Target")) echo.target=tag.m_128342_("Target"); resolved.add(echo);
            }
            s.echoes.addAll(resolved); s.restoredEchoes=null; }
        return true;
    }

    // In the echo variant, wave one spawns an echo; every other spawn becomes the arena boss.
    public static void nativeSpawn(Raid raid, RaidBrolyEntity entity) {
        // Entities from raids without an attached session are left unbound.
        RaidService.Session s=OWNERS.get(raid); if (s==null) return;
        entity.bind(s.id); entity.boss(s.encounter.boss); entity.m_20049_("noeabosses.story_protected");
        boolean opening = raid.getTypeId().equals(NativeRaidDefinitions.id(s.encounter.boss,true)) && raid.getCurrentWave()==1;
        if (opening) {
            // The echo slot is the number of echoes so far. Its tracked health is derived from
            // 1200 × difficulty health × the RAID_HEALTH setting; with both at 1.0,
            // RaidEchoPolicy.health receives 1200 and the strength.
            int slot=s.echoes.size(); entity.echo(true); double strength=V1Config.value(V1Config.RAID_ECHO_STRENGTH); double hp=RaidEchoPolicy.health(1200.0*s.encounter.difficulty.health*V1Config.value(V1Config.RAID_HEALTH),strength);
            // The entity's maximum health is scaled by the echo strength with a floor of 1, then
            // the entity is filled to it. For example, 200 × 0.5 gives 100, and a strength of 0
            // gives 1.
            entity.m_21051_(Attributes.f_22276_).m_22100_(Math.max(1,entity.m_21233_()*strength)); entity.m_21153_(entity.m_21233_());
            RaidService.Echo echo=new RaidService.Echo(entity,slot,hp,s.encounter.tick()); s.echoes.add(echo); entity.m_6593_(Component.m_237113_(s.encounter.boss.shortName+" · Echo")); entity.m_20340_(true);
        } else {
            // Any spawn other than the opening echo becomes the session boss, placed at its arena
            // slot centre with the angle arguments 180 and 0, and the encounter is told the boss
            // arrived.
            s.boss=entity; entity.m_6593_(Component.m_237113_(s.encounter.boss.title)); Vec3 c=RaidArena.center(s.slot); entity.m_7678_(c.f_82479_,c.f_82480_,c.f_82481_,180,0); s.encounter.nativeBossArrived();
        }
    }

    /**
     * For an owned raid, a win is allowed only in the VICTORY state, and only if every online
     * member's record is writable; offline members are skipped. Any other state, including a
     * session that never attached, cancels the raid.
     */
    public static boolean nativeMayWin(Raid raid, ServerLevel level) {
        if (!NativeRaidDefinitions.owns(raid.getTypeId())) return true;
        RaidService.Session s=OWNERS.get(raid); if (s!=null && s.encounter.state()==RaidEncounter.State.VICTORY) return s.members.keySet().stream().map(level.m_7654_().m_6846_()::m_11259_).filter(Objects::nonNull).allMatch(RaidService::recordWritable);
        raid.cancel(level); return false;
    }

    // Returns true when the bar was filled from the Noea encounter.
    public static boolean updateBossBar(Raid raid, ServerBossEvent bar) {
        RaidService.Session s=OWNERS.get(raid);
        if (s==null || bar==null || s.boss==null) return false;
        var encounter=s.encounter;
        bar.m_6456_(Component.m_237113_(encounter.boss.title+" • "+encounter.difficulty.title+" • Phase "+encounter.phase()));
        bar.m_142711_((float)Math.max(0,Math.min(1,encounter.health()/Math.max(1,encounter.maxHealth()))));
        bar.m_5648_(BossEvent.BossBarOverlay.PROGRESS); bar.m_6451_(BossEvent.BossBarColor.PURPLE);
        return true;
    }

    /**
     * Detaches a defeated echo from the native raid's team and wave tracking so the wave does not
     * wait on it. A missing or malformed stored raid id makes UUID.fromString throw, which is
     * ignored.
     */
    static void defeatedEcho(RaidBrolyEntity entity) {
        if (entity.m_20194_()==null) return; String id=entity.getPersistentData().m_128461_("dmz_raid_id");
        try { Raid raid=RaidSavedData.get(entity.m_20194_()).getRaid(java.util.UUID.fromString(id)); RaidService.Session s=OWNERS.get(raid); if (s==null || !s.id.equals(entity.raidId()) || !entity.echo()) return; var access=(NoeaNativeRaidAccess)raid; RaidTeams.release((ServerLevel)entity.m_9236_(),entity); access.noea$waveMobs().remove(entity.m_20148_()); access.noea$waveEscorts().remove(entity.m_20148_()); RaidSavedData.get(entity.m_20194_()).m_77762_(); }
        catch (IllegalArgumentException ignored) {}
    }

    public static List<Component> nativeReward(Raid raid, ServerLevel level) {
        // The rewarded flag keeps a repeated call from paying out twice.
        RaidService.Session s=OWNERS.get(raid); if (s==null || s.rewarded) return List.of();
        RaidService.reward(level.m_7654_(),s); RaidService.syncAll(level.m_7654_(),s,true); level.m_7654_().m_6846_().m_11302_();
        return List.of(Component.m_237113_("Noea raid rewards granted to eligible contributors."));
    }

    public static void nativeEnded(Raid raid, ServerLevel level) {
        // A native ending that arrives before the encounter reached a terminal state is recorded
        // as a wipe.
        RaidService.Session s=OWNERS.get(raid); if (s==null || s.encounter.terminal()) return;
        s.encounter.wipe();
    }

    /**
     * Writes the Noea state under KEY next to the native raid data. An unattached raid re-emits
     * its pending raw tag, so data that failed validation is never lost or rewritten.
     */
    public static void saveNative(Raid raid, CompoundTag nativeTag) {
        if (!NativeRaidDefinitions.owns(raid.getTypeId())) return; RaidService.Session s=OWNERS.get(raid);
        if (s==null) { Tag raw=PENDING.get(raid); if (raw!=null) nativeTag.m_128365_(KEY,raw.m_6426_()); return; }
        // Starts from the retained copy so unread keys persist, then overwrites every field attach
        // reads.
        CompoundTag tag=s.retained.m_6426_(); tag.m_128405_("Schema",1); tag.m_128362_("Id",s.id); tag.m_128362_("Leader",s.leader); tag.m_128405_("Slot",s.slot); tag.m_128405_("Age",s.age); tag.m_128405_("CounterUntil",s.counterUntil); tag.m_128405_("EchoPhase",s.echoPhase); tag.m_128379_("Rewarded",s.rewarded); tag.m_128365_("Director",s.encounter.save());
        // Optional keys are removed when unset, so stale values from the retained copy do not come
        // back on load.
        if (s.counterPosition!=null) tag.m_128365_("Counter",RaidStateCodec.vector(s.counterPosition)); else tag.m_128473_("Counter");
        // An unresolved restored boss id takes priority over the live boss, so a save made before
        // resolution keeps the original reference.
        java.util.UUID boss=s.restoredBoss!=null ? s.restoredBoss : s.boss==null?null:s.boss.m_20148_(); if (boss!=null) tag.m_128362_("BossEntity",boss); else tag.m_128473_("BossEntity");
        // Hits are sorted so the same set always produces the same array.
        ListTag members=new ListTag(); for (RaidService.Member m : s.members.values()) { CompoundTag member=m.retained.m_6426_(); member.m_128362_("Id",m.id); member.m_128359_("Name",m.name); member.m_128347_("Baseline",m.baseline); member.m_128347_("Contribution",m.contribution); member.m_128405_("LastAttack",m.lastAttack); member.m_128405_("LastHit",m.lastHit); member.m_128405_("LastEchoHit",m.lastEchoHit); member.m_128405_("ActiveTicks",m.activeTicks); member.m_128405_("Revives",m.revives); member.m_128405_("ReviveProgress",m.reviveProgress); member.m_128405_("Status",m.status); member.m_128385_("Hits",m.hits.stream().sorted().mapToInt(Integer::intValue).toArray()); if (m.downPosition!=null) member.m_128365_("Down",RaidStateCodec.vector(m.downPosition)); else member.m_128473_("Down"); members.add(member);} tag.m_128365_("Members",members);
        // Echoes not yet resolved are saved as their restored copies. Otherwise only echoes whose
        // entities are still alive and present are written.
        ListTag echoes=new ListTag(); if (s.restoredEchoes!=null) echoes=s.restoredEchoes.m_6426_(); else for (RaidService.Echo e : s.echoes) if (e.entity.m_6084_() && !e.entity.m_213877_()) { CompoundTag echo=e.retained.m_6426_(); echo.m_128362_("Entity",e.entity.m_20148_()); echo.m_128405_("Slot",e.slot); echo.m_128347_("Maximum",e.maximum); echo.m_128347_("Health",e.health); echo.m_128405_("ImpactAt",e.impactAt); echo.m_128405_("ReadyAt",e.readyAt); echo.m_128405_("FireUntil",e.fireUntil); if (e.target!=null) echo.m_128362_("Target",e.target); else echo.m_128473_("Target"); echoes.add(echo); } tag.m_128365_("Echoes",echoes); nativeTag.m_128365_(KEY,tag);
    }

    /**
     * Stores a copy in PENDING; nothing is validated until attach.
     */
    public static void loadNative(Raid raid, CompoundTag tag) { if (NativeRaidDefinitions.owns(raid.getTypeId()) && tag.m_128441_(KEY)) PENDING.put(raid,tag.m_128423_(KEY).m_6426_()); }
    /**
     * True when the entity's stored raid id names a saved raid of a Noea-owned type, whether or
     * not a session is attached.
     */
    public static boolean retained(RaidBrolyEntity entity) {
        if (entity.m_20194_()==null) return false; String raw=entity.getPersistentData().m_128461_("dmz_raid_id");
        try { Raid raid=RaidSavedData.get(entity.m_20194_()).getRaid(java.util.UUID.fromString(raw)); return raid!=null && NativeRaidDefinitions.owns(raid.getTypeId()); }
        catch (IllegalArgumentException ignored) { return false; }
    }
    /**
     * Cancels the raid, removes the centre chunk ticket and forgets the raid in all three maps, so
     * a later start or attach sees no leftover state.
     */
    static void close(RaidService.Session s, ServerLevel level) {
        if (s.nativeRaid==null) return; s.nativeRaid.cancel(level); level.m_7726_().m_8438_(TICKET,new ChunkPos(s.nativeRaid.getCenter()),5,s.nativeRaid.getRaidId()); OWNERS.remove(s.nativeRaid); PENDING.remove(s.nativeRaid); WARNED.remove(s.nativeRaid);
    }
    /**
     * The maps are static and outlive a server instance, so they must be emptied when the server's
     * raid state is discarded.
     */
    static void clear() { OWNERS.clear(); PENDING.clear(); WARNED.clear(); }
}
