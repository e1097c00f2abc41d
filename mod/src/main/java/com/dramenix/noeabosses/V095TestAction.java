/*
 * Enumerates the Test Lab requests; fromNetwork indexes values() directly, so reordering or
 * inserting constants changes which action a received number selects.
 */
package com.dramenix.noeabosses;

/** Test Lab actions sent by ordinal; unknown ordinals resolve to null. */
public enum V095TestAction
{
    SPAWN_DIVINE_RENDER_GALLERY,
    CLEAR_DIVINE_RENDER_GALLERY,
    DIAGNOSE_BEERUS_TRAVEL,
    UNLOCK_BEERUS_TRAVEL,
    DIAGNOSE_V095_FOUNDATION,
    INSPECT_FORM_COMPOSITION,
    INSPECT_FUSION_COMPOSITION,
    INSPECT_GOD_KI_VARIANT,
    PREVIEW_UI_DODGE,
    PREPARE_DESTROYER_PROGRESSION;

    public static V095TestAction fromNetwork(int ordinal)
    {
        V095TestAction[] values = values();
        // Out-of-range input such as -1 or 10 gives null instead of throwing.
        return ordinal < 0 || ordinal >= values.length ? null : values[ordinal];
    }
}
