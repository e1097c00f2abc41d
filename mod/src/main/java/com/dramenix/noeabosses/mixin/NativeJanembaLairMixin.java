/*
 * Hooks the Janemba lair so lowered Hell arenas are handled by NativeJanembaHellAdapter and
 * NativeJanembaArena instead of the native logic. pickColumn's native result is rewritten
 * afterwards, while isAreaLoaded and resolveGround are answered entirely by the adapter for
 * lowered positions. buildArena is bracketed by beginBuild at its head and finishBuild at its
 * tail. Every getBlockState and setBlock inside buildArena, surfaceAt and spike goes through
 * NativeJanembaArena, so arena reads and writes happen between those two calls.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.NativeJanembaArena;
import com.dramenix.noeabosses.NativeJanembaHellAdapter;
import com.dragonminez.server.world.worldboss.WorldBossLair;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the native Janemba lair's column choice, ground lookup and arena
 * block reads and writes through the Hell adapter and arena builder.
 */
@Mixin(value = WorldBossLair.Janemba.class, remap = false)
public abstract class NativeJanembaLairMixin {
    @Inject(method = "pickColumn", at = @At("RETURN"), cancellable = true, require = 1)
    private void noea$column(ServerLevel level, CallbackInfoReturnable<BlockPos> cir) {
        // The native column is computed first and then replaced with lowerColumn of it; when the
        // adapter is not enabled for this level the native column is returned unchanged.
        if (NativeJanembaHellAdapter.enabled(level)) cir.setReturnValue(NativeJanembaHellAdapter.lowerColumn(cir.getReturnValue()));
    }

    @Inject(method = "isAreaLoaded", at = @At("HEAD"), cancellable = true, require = 1)
    private void noea$loaded(ServerLevel level, BlockPos center, CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at HEAD skips the native loaded check entirely for lowered
        // centers; any other center falls through to the native code.
        if (NativeJanembaHellAdapter.lower(level, center))
            cir.setReturnValue(NativeJanembaHellAdapter.areaReady(level, center));
    }

    @Inject(method = "resolveGround", at = @At("HEAD"), cancellable = true, require = 1)
    private void noea$ground(ServerLevel level, BlockPos fallback, CallbackInfoReturnable<BlockPos> cir) {
        // Same pattern as isAreaLoaded: lowered positions get their ground from the adapter,
        // others keep the native lookup.
        if (NativeJanembaHellAdapter.lower(level, fallback))
            cir.setReturnValue(NativeJanembaHellAdapter.resolve(level, fallback));
    }

    @Inject(method = "buildArena", at = @At("HEAD"), cancellable = true, require = 1)
    private void noea$preflight(ServerLevel level, BlockPos ground, CallbackInfo ci) {
        // When beginBuild refuses, the whole native build is cancelled, so none of the redirected
        // reads and writes below run for that call, and neither does the TAIL hook.
        if (NativeJanembaHellAdapter.lower(level, ground)
            && !NativeJanembaArena.beginBuild(level, ground)) ci.cancel();
    }

    @Inject(method = "buildArena", at = @At("TAIL"), require = 1)
    private void noea$finish(ServerLevel level, BlockPos ground, CallbackInfo ci) {
        // TAIL is only reached when buildArena runs to its end, so finishBuild never runs for a
        // build cancelled at the head.
        if (NativeJanembaHellAdapter.lower(level, ground))
            NativeJanembaArena.finishBuild(level, ground);
    }

    /**
     * Unlike the injections above, the redirects carry no lowered-position check and send every
     * read in buildArena to NativeJanembaArena.read. require = 1 makes mixin application fail if
     * the call is missing.
     */
    @Redirect(method = "buildArena", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerLevel;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
        remap = true),
        require = 1)
    private BlockState noea$read(ServerLevel level, BlockPos pos) {
        return NativeJanembaArena.read(level, pos);
    }

    /**
     * require = 2 counts matches across surfaceAt and spike together. The handler is static, which
     * Mixin requires when the target methods are static.
     */
    @Redirect(method = {"surfaceAt", "spike"}, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerLevel;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
        remap = true),
        require = 2)
    private static BlockState noea$readHelper(ServerLevel level, BlockPos pos) {
        return NativeJanembaArena.read(level, pos);
    }

    /**
     * The boolean from NativeJanembaArena.write is handed back to buildArena as if it came from
     * setBlock, flags included.
     */
    @Redirect(method = "buildArena", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerLevel;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z",
        remap = true),
        require = 1)
    private boolean noea$write(ServerLevel level, BlockPos pos, BlockState state, int flags) {
        return NativeJanembaArena.write(level, pos, state, flags);
    }

    /**
     * Writes in spike take the same route as writes in buildArena, so block placement by this
     * helper also goes through NativeJanembaArena.
     */
    @Redirect(method = "spike", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerLevel;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z",
        remap = true),
        require = 1)
    private static boolean noea$writeHelper(ServerLevel level, BlockPos pos, BlockState state, int flags) {
        return NativeJanembaArena.write(level, pos, state, flags);
    }
}
