/*
 * Gives PlanetWrapClient two hooks into LevelRenderer through shadowed private fields.
 * noea$awaitVisibility blocks the caller until the Future in f_194298_ has finished and discards
 * any failure. noea$shiftCamera moves six doubles and two ints by a horizontal block offset, then
 * sets the f_194299_ flag to true.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.PlanetWrapClient;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Shifts LevelRenderer's cached camera positions for NOEA's planet wrap. */
@Mixin(LevelRenderer.class)
public abstract class PlanetWrapRendererMixin implements PlanetWrapClient.RendererShift {
    @Shadow private Future<?> f_194298_;
    @Shadow @Final private AtomicBoolean f_194299_;
    @Shadow private double f_109419_, f_109421_, f_109425_, f_109427_, f_109445_, f_109447_;
    @Shadow private int f_109422_, f_109424_;

    @Override
    public void noea$awaitVisibility() {
        // A null Future means no task is outstanding, so the method returns at once.
        if (this.f_194298_ == null) return;
        try {
            this.f_194298_.get();
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, because get() cleared it, so callers can still see
            // it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | CancellationException ignored) {
            // A failed or cancelled visibility pass is ignored.
        }
    }

    @Override
    public void noea$shiftCamera(int dx, int dz) {
        f_109419_ += dx;
        f_109421_ += dz;
        // Integer division truncates toward zero: dx = 40 adds 2 and dx = -40 adds -2, but dx = 24
        // adds only 1. Only multiples of 16 move these ints by exactly dx/16.
        f_109422_ += dx / 16;
        f_109424_ += dz / 16;
        // Floating division keeps the fraction, so dx = 12 adds 1.5.
        f_109425_ += dx / 8.0;
        f_109427_ += dz / 8.0;
        f_109445_ = f_109445_ + dx;
        f_109447_ = f_109447_ + dz;
        this.f_194299_.set(true);
    }
}
