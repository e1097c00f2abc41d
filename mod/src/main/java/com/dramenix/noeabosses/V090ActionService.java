/*
 * Runs one client action request on the server. After basic checks and a per-player rate gate, it
 * sends the action to the service that owns it, passing the packet's target entity id or integer
 * argument where the action uses one. Several cases treat the argument as a boolean, where any
 * non-zero value means true.
 */
package com.dramenix.noeabosses;

import net.minecraft.server.level.ServerPlayer;

public final class V090ActionService {
    public static void handle(ServerPlayer player, V090ActionPacket packet) {
        // Requests with a missing player, packet or action are ignored, and so is every request
        // while player.m_9232_() holds.
        if (player == null || packet == null || packet.action() == null || player.m_9232_()) return;
        long tick = player.f_8924_.m_129783_().m_46467_();
        // V090RequestGate receives the player's UUID, the packet sequence, the current tick and
        // the configured requests-per-second limit; a refused request is dropped before any
        // service runs.
        if (!V090RequestGate.accept(player.m_20148_(), packet.sequence(), tick, V090Config.REQUESTS_PER_SECOND.get())) {
            return;
        }
        switch (packet.action()) {
            case SENZU_EAT -> SenzuPouchService.eat(player);
            case SENZU_THROW -> SenzuPouchService.throwBean(player);
            case POUCH_DEPOSIT -> SenzuPouchService.depositOne(player);
            case POUCH_WITHDRAW -> SenzuPouchService.withdrawOne(player);
            case KORIN_PURCHASE -> SenzuPouchService.purchase(player, packet.targetEntityId(), packet.argument());
            case FUSION_START -> MasterFusionService.start(player, packet.targetEntityId());
            case FUSION_TECHNIQUE -> MasterFusionService.useTechnique(player);
            case EVIL_EYE_TRANSFORM -> {
                boolean extraction = packet.argument() != 0;
                // A non-zero argument asks for extraction. If SpiritInfusionService.tryAbsorb
                // succeeds, the break skips the transform request; otherwise the same flag goes to
                // EvilEyeTransformService.
                if (extraction && SpiritInfusionService.tryAbsorb(player)) break;
                EvilEyeTransformService.request(player, extraction);
            }
            case FUSION_DANCE_START -> MasterFusionService.startDance(player, packet.targetEntityId());
            case FUSION_DANCE_INPUT -> MasterFusionService.danceInput(player, packet.argument());
            case FUSION_POTARA_START -> MasterFusionService.startPotara(player, packet.targetEntityId());
            case SPECTATOR_CANCEL_HOLD -> SparringMatchService.setSpectatorCancelHeld(player, packet.argument() != 0);
            case FUSION_FORM -> MasterFusionService.requestForm(player, packet.argument() != 0);
            case EYE_OVERLAY_TOGGLE -> {
                // Settings changes load or migrate the stored data, change one field, save, and
                // then sync, so the client receives the value that was saved.
                V090Data data = V090Data.getOrMigrate(player);
                data.eyeOverlayEnabled = packet.argument() != 0;
                V090Data.save(player, data);
                V090Network.sync(player, data);
            }
            case EYE_OVERLAY_OFFSET -> {
                V090Data data = V090Data.getOrMigrate(player);
                data.eyeOverlayPixelOffset = V090Data.decodeEyeOverlayOffset(packet.argument());
                V090Data.save(player, data);
                V090Network.sync(player, data);
            }
            case FUSION_ARM_BAND_START -> MasterFusionService.startArmBand(player, packet.targetEntityId());
            case FUSION_SAFE_SPLIT -> FusionLifecycleService.requestSafeSplit(player);
            case FUSION_CYCLE_RACE -> FusionLifecycleService.cycleRaceForms(player);
            case POTARA_FORCE_THROW -> ForcePotaraService.throwLeft(player);
            case FUSION_PLAYER_ARM_BAND_START ->
                    FusionLifecycleService.requestPlayerArmBand(player, packet.targetEntityId());
            case FORM_TAIL_TOGGLE -> FormTailService.toggle(player);
            case ABSORB_SELECT -> MajinAbsorptionService.select(player, packet.argument());
            case ABSORB_DELETE -> MajinAbsorptionService.delete(player, packet.argument());
            case ABSORB_CONSENT -> {
                V090Data data = V090Data.getOrMigrate(player);
                // Flips the stored consent whatever the argument is, so two accepted requests
                // leave it unchanged.
                data.absorptionConsent = !data.absorptionConsent;
                V090Data.save(player, data);
                V090Network.sync(player, data);
            }
            case ABSORB_AUTHORITY -> AbsorptionCoexistence.request(player, packet.argument());
            case ABSORB_TARGET -> MajinAbsorptionService.absorb(player, packet.targetEntityId());
            case ABSORB_REVERT -> MajinAbsorptionService.revert(player, true);
            case ABSORB_CYCLE -> MajinAbsorptionService.cycle(player);
        }
    }

    private V090ActionService() {
    }
}
