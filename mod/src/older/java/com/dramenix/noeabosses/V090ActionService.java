/*
 * Server-side dispatcher for decoded action packets. After null checks, an early exit when
 * player.m_9232_() is true, and a per-player rate gate, it routes each action to its service.
 * Several actions edit the player's V090Data directly and follow one pattern: load or migrate,
 * change a field, save, then sync to the client.
 */
package com.dramenix.noeabosses;

import net.minecraft.server.level.ServerPlayer;

public final class V090ActionService {
    public static void handle(ServerPlayer player, V090ActionPacket packet) {
        if (player == null || packet == null || packet.action() == null || player.m_9232_()) {
            return;
        }
        // The gate is fed the player's id, the client sequence, the current time read from
        // player.f_8924_ and the configured requests-per-second limit. Rejected requests are
        // ignored silently.
        long now = player.f_8924_.m_129783_().m_46467_();
        if (!V090RequestGate.accept(player.m_20148_(), packet.sequence(), now, V090Config.REQUESTS_PER_SECOND.get())) {
            return;
        }
        switch (packet.action()) {
            case SENZU_EAT -> SenzuPouchService.eat(player);
            case SENZU_THROW -> SenzuPouchService.throwBean(player);
            case POUCH_DEPOSIT -> SenzuPouchService.depositOne(player);
            case KORIN_PURCHASE -> SenzuPouchService.purchase(player, packet.targetEntityId(), packet.argument());
            case FUSION_START -> MasterFusionService.start(player, packet.targetEntityId());
            case ABSORB_SELECT -> MajinAbsorptionService.select(player, packet.argument());
            case ABSORB_DELETE -> MajinAbsorptionService.delete(player, packet.argument());
            case ABSORB_CONSENT -> {
                V090Data data = V090Data.getOrMigrate(player);
                // This flips the flag rather than setting it from the argument, so each accepted
                // packet reverses the previous state.
                data.absorptionConsent = !data.absorptionConsent;
                // Saving before syncing means the client is sent the stored value.
                V090Data.save(player, data);
                V090Network.sync(player, data);
            }
            case ABSORB_TARGET -> MajinAbsorptionService.absorb(player, packet.targetEntityId());
            case ABSORB_REVERT -> MajinAbsorptionService.revert(player, true);
            case ABSORB_CYCLE -> MajinAbsorptionService.cycle(player);
            case FUSION_TECHNIQUE -> MasterFusionService.useTechnique(player);
            case POUCH_WITHDRAW -> SenzuPouchService.withdrawOne(player);
            case EVIL_EYE_TRANSFORM -> {
                // Any nonzero argument means ascend. A successful spirit absorption ends handling,
                // so no transform request follows it.
                boolean ascend = packet.argument() != 0;
                if (ascend && SpiritInfusionService.tryAbsorb(player)) {
                    return;
                }
                EvilEyeTransformService.request(player, ascend);
            }
            case FUSION_DANCE_START -> MasterFusionService.startDance(player, packet.targetEntityId());
            case FUSION_DANCE_INPUT -> MasterFusionService.danceInput(player, packet.argument());
            case FUSION_POTARA_START -> MasterFusionService.startPotara(player, packet.targetEntityId());
            case SPECTATOR_CANCEL_HOLD -> SparringMatchService.setSpectatorCancelHeld(player, packet.argument() != 0);
            case FUSION_FORM -> MasterFusionService.requestForm(player, packet.argument() != 0);
            case EYE_OVERLAY_TOGGLE -> {
                V090Data data = V090Data.getOrMigrate(player);
                // A nonzero argument enables the overlay and zero disables it.
                data.eyeOverlayEnabled = packet.argument() != 0;
                V090Data.save(player, data);
                V090Network.sync(player, data);
            }
            case EYE_OVERLAY_OFFSET -> {
                V090Data data = V090Data.getOrMigrate(player);
                // Packet arguments are limited to 0 to 1,000,000, so the offset arrives encoded
                // and V090Data decodes it.
                data.eyeOverlayPixelOffset = V090Data.decodeEyeOverlayOffset(packet.argument());
                V090Data.save(player, data);
                V090Network.sync(player, data);
            }
            case FUSION_ARM_BAND_START -> MasterFusionService.startArmBand(player, packet.targetEntityId());
            case FUSION_SAFE_SPLIT -> FusionLifecycleService.requestSafeSplit(player);
            case FUSION_CYCLE_RACE -> FusionLifecycleService.cycleRaceForms(player);
            case POTARA_FORCE_THROW -> ForcePotaraService.throwLeft(player);
            case FUSION_PLAYER_ARM_BAND_START -> FusionLifecycleService.requestPlayerArmBand(player, packet.targetEntityId());
            case FORM_TAIL_TOGGLE -> FormTailService.toggle(player);
        }
    }

    private V090ActionService() {
    }
}
