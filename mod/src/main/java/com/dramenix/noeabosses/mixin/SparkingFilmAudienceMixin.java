/*
 * Wraps the audience lookup inside ClassicScenes.say, so each line reaches the players chosen by
 * the original audience method plus whatever includeFilmParty adds. The redirect receives both the
 * redirected call's arguments and the enclosing say method's arguments, which is how the spoken
 * line becomes available.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SparkingFilmAudience;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Adds the film party to the audience of classic scene dialogue lines. */
@Pseudo
@Mixin(targets = "com.yami.dmzsparking.story.ClassicScenes", remap = false)
public abstract class SparkingFilmAudienceMixin {
    /**
     * Bound to the target class's private audience method once applied, so this body is not used.
     */
    @Shadow
    private static List<ServerPlayer> audience(ServerLevel level, Vec3 at, ServerPlayer owner) {
        throw new AssertionError();
    }

    @Redirect(method = "say(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/network/chat/Component;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/yami/dmzsparking/story/ClassicScenes;audience(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/server/level/ServerPlayer;)Ljava/util/List;"),
            require = 0)
    private static List<ServerPlayer> noea$includeFilmParty(ServerLevel level, Vec3 at, ServerPlayer owner,
            ServerLevel sceneLevel, Vec3 sceneAt, ServerPlayer sceneOwner, Component line) {
        // The original audience list is the base, and includeFilmParty gets it together with the
        // position, owner and spoken line.
        return SparkingFilmAudience.includeFilmParty(audience(level, at, owner), level, at, owner, line);
    }
}
