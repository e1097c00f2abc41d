/*
 * Lists the requests a client can make, with each constant's ordinal serving as its network id, so
 * inserting or reordering constants changes the meaning of ids already in use.
 */
package com.dramenix.noeabosses;

public enum V090Action {
    SENZU_EAT,
    SENZU_THROW,
    POUCH_DEPOSIT,
    KORIN_PURCHASE,
    FUSION_START,
    ABSORB_TARGET,
    ABSORB_REVERT,
    ABSORB_CYCLE,
    FUSION_TECHNIQUE,
    POUCH_WITHDRAW,
    EVIL_EYE_TRANSFORM,
    FUSION_DANCE_START,
    FUSION_DANCE_INPUT,
    FUSION_POTARA_START,
    SPECTATOR_CANCEL_HOLD,
    FUSION_FORM,
    EYE_OVERLAY_TOGGLE,
    EYE_OVERLAY_OFFSET,
    FUSION_ARM_BAND_START,
    FUSION_SAFE_SPLIT,
    FUSION_CYCLE_RACE,
    POTARA_FORCE_THROW,
    FUSION_PLAYER_ARM_BAND_START,
    FORM_TAIL_TOGGLE,
    ABSORB_SELECT,
    ABSORB_DELETE,
    ABSORB_CONSENT,
    ABSORB_AUTHORITY;

    /**
     * Out-of-range ids yield null instead of throwing.
     */
    public static V090Action fromNetwork(int id) {
        V090Action[] values = values();
        return id >= 0 && id < values.length ? values[id] : null;
    }
}
