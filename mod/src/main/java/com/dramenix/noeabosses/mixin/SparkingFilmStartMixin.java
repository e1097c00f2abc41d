/*
 * Runs inside MovieRegie.onStart just before it calls Encounters.waiting, and lets handleFilmStart
 * claim the quest start. An OPENING or TRAVEL result cancels both the start event and the rest of
 * onStart, then sends the player a translatable message. UNHANDLED lets onStart continue to the
 * waiting lookup.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SparkingCompatibility;
import com.dragonminez.common.events.DMZEvent;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Offers the film opening or travel step before Sparking waits for its actor. */
@Pseudo
@Mixin(targets = "com.yami.dmzsparking.story.MovieRegie", remap = false)
public abstract class SparkingFilmStartMixin {
    @Inject(method = "onStart(Lcom/dragonminez/common/events/DMZEvent$QuestStartEvent;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/yami/dmzsparking/story/Encounters;waiting(Ljava/util/UUID;Ljava/lang/String;)Ljava/lang/String;"),
            cancellable = true, require = 0)
    private static void noea$offerOpeningBeforeWaitingActor(DMZEvent.QuestStartEvent event, CallbackInfo callback) {
        if (event.isCanceled()) return;
        // Every result is covered, and only UNHANDLED maps to null, which means the start is left
        // alone.
        String message = switch (SparkingCompatibility.handleFilmStart(event.getPlayer(),
                event.getSaga().getId(), event.getQuestKey())) {
            case OPENING -> "message.noeabosses.sparking.film_opening";
            case TRAVEL -> "message.noeabosses.sparking.film_travel";
            case UNHANDLED -> null;
        };
        if (message == null) return;
        // Both the event and the callback are canceled, so the start is marked stopped and the
        // waiting step is skipped.
        event.setCanceled(true);
        event.getPlayer().m_213846_(Component.m_237115_(message));
        callback.cancel();
    }
}
