/*
 * Makes every WorldBossSession a JanembaRecoverySession, letting restart recovery snapshot the
 * start tick, scaling, participants and revive progress into a tag and restore them into a fresh
 * session. pause moves the start tick forward so waiting time is not counted. attachBoss, tick and
 * endSession are gated by JanembaRestartRecovery, which decides whether to attach, whether to hold
 * the tick, and closes Janemba's recovery state at session end.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.JanembaRecoveryCodec;
import com.dramenix.noeabosses.JanembaRecoverySession;
import com.dramenix.noeabosses.JanembaRestartRecovery;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import com.dragonminez.server.world.worldboss.WorldBossSession;

import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Exposes the native session fields to Janemba restart recovery for
 * snapshotting and restoring.
 */
@Mixin(value = WorldBossSession.class, remap = false)
public abstract class NativeJanembaSessionRecoveryMixin implements JanembaRecoverySession {
    @Shadow @Final @Mutable private long startTick;
    @Shadow @Final private Map<UUID, Object> participants;
    @Shadow @Final private Map<UUID, Integer> reviveProgress;
    @Shadow @Final private String bossKey;
    @Shadow private int scaledMembers;
    @Shadow private UUID bossId;
    @Shadow private boolean ended;

    @Override
    public boolean noea$owns(UUID identity) {
        // An ended session owns nothing. identity must be non-null, since equals is called on it.
        return !ended && identity.equals(bossId);
    }

    @Override
    public CompoundTag noea$snapshot(CompoundTag previous) {
        CompoundTag out = previous.m_6426_();
        out.m_128356_("Started", startTick);
        out.m_128405_("Scaled", scaledMembers);
        // Participant and revive data are encoded by JanembaRecoveryCodec, which also receives the
        // previous snapshot.
        out.m_128365_("Participants", JanembaRecoveryCodec.captureParticipants(participants, previous));
        out.m_128365_("ReviveProgress", JanembaRecoveryCodec.captureProgress(reviveProgress, previous));
        return out;
    }

    @Override
    public boolean noea$restore(CompoundTag state, long savedGameTime, ServerLevel level) {
        // Restore only succeeds on a session that is still running and whose participant and
        // revive maps are both empty, so a second restore with non-empty data returns false. The
        // codec must also accept the tag for savedGameTime.
        if (ended || !participants.isEmpty() || !reviveProgress.isEmpty()
            || !JanembaRecoveryCodec.sessionValid(state, savedGameTime)) return false;
        Map<UUID, Object> restored = JanembaRecoveryCodec.decodeParticipants(state);
        Map<UUID, Integer> revives = JanembaRecoveryCodec.decodeProgress(state);
        participants.putAll(restored);
        reviveProgress.putAll(revives);
        scaledMembers = state.m_128451_("Scaled");
        // Resume from the elapsed time at capture; time spent offline is not counted.
        long capturedElapsed = savedGameTime - state.m_128454_("Started");
        // Example: captured at game time 12000 with Started 10000 gives 2000 elapsed; if the level
        // now reads 5000, startTick becomes 3000. If it reads 500, 500 - 2000 is negative and max
        // clamps it to 0.
        startTick = Math.max(0L, level.m_46467_() - capturedElapsed);
        return true;
    }

    @Override
    public void noea$pause(long ticks) {
        // Zero or negative ticks are ignored; a positive value moves the start later, so elapsed
        // time shrinks by exactly that amount.
        if (ticks > 0L) startTick += ticks;
    }

    @Inject(method = "attachBoss", at = @At("HEAD"), cancellable = true, require = 1)
    private void noea$restore(WorldBossEntity boss, CallbackInfo ci) {
        // When attach returns false the native attachBoss body is skipped for this boss.
        if (!JanembaRestartRecovery.attach(boss, (WorldBossSession) (Object) this)) ci.cancel();
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 1)
    private void noea$wait(ServerLevel level, WorldBossEntity boss, CallbackInfo ci) {
        // While recovery reports a pause, the whole native tick is skipped.
        if (JanembaRestartRecovery.pause(boss)) ci.cancel();
    }

    @Inject(method = "endSession", at = @At("HEAD"), require = 1)
    private void noea$close(ServerLevel level, CallbackInfo ci) {
        // Runs before the native endSession, and only for the janemba key when bossId resolves in
        // this level to a WorldBossEntity; otherwise recovery is not closed here.
        if ("janemba".equals(bossKey) && bossId != null && level.m_8791_(bossId) instanceof WorldBossEntity boss)
            JanembaRestartRecovery.close(boss);
    }
}
