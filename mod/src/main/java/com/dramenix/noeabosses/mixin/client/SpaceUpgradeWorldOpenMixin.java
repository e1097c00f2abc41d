/*
 * Gives SpaceUpgradeScreen.intercept the first chance at every loadLevel call, before any of the
 * original body runs. It receives the screen, the world name, the shadowed storage source and this
 * WorldOpenFlows, and it decides whether the original load goes ahead.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.SpaceUpgradeScreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldOpenFlows.class)
public abstract class SpaceUpgradeWorldOpenMixin {

    /**
     * Shadow of a private final field of WorldOpenFlows; it is read only, and is passed on as the
     * LevelStorageSource.
     */
    @Shadow @Final private LevelStorageSource f_233090_;

    /**
     * Lets the space upgrade screen take over before a world is loaded; the
     * normal load is skipped when it does.
     */
    @Inject(method = "loadLevel", at = @At("HEAD"), cancellable = true)
    private void noea$beforeWorldOpen(Screen screen, String worldName, CallbackInfo callback) {
        if (SpaceUpgradeScreen.intercept(screen, worldName, f_233090_,
                (WorldOpenFlows) (Object) this)) {
            // Cancelling at HEAD skips the entire original loadLevel. This works only because the
            // inject is marked cancellable.
            callback.cancel();
        }
    }
}
