/*
 * Records who appears in a fusion scene: a live player from a participant snapshot, or a virtual
 * actor described only by tags. The compact constructor normalizes every field. The appearance tag
 * holds both real appearance data and the staged or virtual keys defined here. The scene packet
 * carries two of these and uses owns or virtual to tell them apart.
 */
package com.dramenix.noeabosses;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Serializable actor facts for a fusion scene. */
public record FusionSceneActorSnapshot(UUID uuid, int entityId, String name, String race, CompoundTag appearance) {
    /**
     * Keys stored inside the appearance tag, beside whatever appearance data it already holds.
     */
    public static final String STAGED_CHARACTER = "NoeaStagedCharacter";
    public static final String STAGED_NOEA = "NoeaStagedAppearance";
    public static final String VIRTUAL_ENTITY_TYPE = "NoeaFusionVirtualEntityType";
    public static final String VIRTUAL_STYLE = "NoeaFusionVirtualStyle";
    public static final String VIRTUAL_ARM_BAND = "NoeaFusionVirtualArmBand";

    /**
     * A null UUID becomes the zero UUID and a null tag becomes empty. Names are capped at 64
     * characters and races, once normalized, at 48.
     */
    public FusionSceneActorSnapshot {
        uuid = uuid == null ? new UUID(0L, 0L) : uuid;
        name = bounded(name, 64);
        race = bounded(V090Data.normalizeId(race), 48);
        appearance = appearance == null ? new CompoundTag() : appearance.m_6426_();
    }

    /**
     * Without a participant, the appearance is empty, the race is empty and the name comes from
     * the player's profile. With one, the participant's pre-fusion appearance, character and Noea
     * data are used.
     */
    public static FusionSceneActorSnapshot capture(ServerPlayer player, FusionParticipantSnapshot participant) {
        CompoundTag appearance = participant == null ? new CompoundTag() : participant.stats().m_128469_("NoeaPreFusionAppearance").m_6426_();
        if (participant != null) {
            CompoundTag character = participant.stats().m_128469_("NoeaPreFusionCharacter").m_6426_();
            // These progression keys are removed from the staged character before it is stored
            // under STAGED_CHARACTER.
            for (String key : List.of("FormMasteries", "StackFormMasteries", "FormsUsedBefore", "StackFormsUsedBefore", "InteractedMasters", "KnownMinigames", "SelectedMaster")) character.m_128473_(key);
            appearance.m_128365_(STAGED_CHARACTER, character);
            appearance.m_128365_(STAGED_NOEA, V090Data.fromTag(participant.noea()).toTag(false));
        }
        return new FusionSceneActorSnapshot(player.m_20148_(), player.m_19879_(), participant == null ? player.m_36316_().getName() : participant.name(), participant == null ? "" : participant.race(), appearance);
    }

    public static FusionSceneActorSnapshot virtual(UUID uuid, String name, String race, ResourceLocation entityType, String style) { return virtual(uuid, name, race, entityType, style, false); }
    /**
     * Virtual actors always use entity id -1. A null entity type is stored as an empty string, and
     * the style is normalized and capped at 96 characters.
     */
    public static FusionSceneActorSnapshot virtual(UUID uuid, String name, String race, ResourceLocation entityType, String style, boolean armBand) {
        CompoundTag appearance = new CompoundTag();
        appearance.m_128359_(VIRTUAL_ENTITY_TYPE, entityType == null ? "" : entityType.toString());
        appearance.m_128359_(VIRTUAL_STYLE, bounded(V090Data.normalizeId(style), 96));
        appearance.m_128379_(VIRTUAL_ARM_BAND, armBand);
        return new FusionSceneActorSnapshot(uuid, -1, name, race, appearance);
    }

    /**
     * Both conditions are needed. A virtual actor built with a null entity type therefore reports
     * false here.
     */
    public boolean virtual() { return entityId < 0 && !appearance.m_128461_(VIRTUAL_ENTITY_TYPE).isBlank(); }
    public CompoundTag appearance() { return appearance.m_6426_(); }
    /**
     * Both UUID and entity id must match, so the same UUID on an entity with a different id is not
     * owned.
     */
    public boolean owns(UUID candidateUuid, int candidateEntityId) { return uuid.equals(candidateUuid) && entityId == candidateEntityId; }
    /**
     * Null becomes "". Line breaks become spaces, then the text is trimmed and cut to the limit.
     * For example, "  Goku\nJr " becomes "Goku Jr".
     */
    private static String bounded(String text, int limit) { String clean = text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim(); return clean.length() <= limit ? clean : clean.substring(0, limit); }
}
