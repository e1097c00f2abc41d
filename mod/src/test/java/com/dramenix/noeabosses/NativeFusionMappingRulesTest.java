/*
 * Pins the pure rules of NativeFusionPolicy and UltraAnatomyOwnershipPolicy through direct calls.
 * They cover how native fusion type names map to FusionMethod values, how beetle duration and
 * method reach are derived, and which contributor's race sets the body and the head. Contributors
 * are NPC snapshots with random ids and empty tags.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;

class NativeFusionMappingRulesTest {
    @Test
    void nativeFusionTypesMapToManagedMethods() {
        // "metamoru" maps in lower and upper case. The second argument turns it from dance into
        // arm band.
        assertEquals(FusionMethod.DANCE, NativeFusionPolicy.method("metamoru", false));
        assertEquals(FusionMethod.ARM_BAND, NativeFusionPolicy.method("METAMORU", true));
        assertEquals(FusionMethod.POTARA, NativeFusionPolicy.method("pothala", false));
        assertEquals(FusionMethod.BEETLE, NativeFusionPolicy.method("MEDI_BUG_BEETLE", true));
        // Unknown type names and null both give null rather than throwing.
        assertNull(NativeFusionPolicy.method("absorption", false));
        assertNull(NativeFusionPolicy.method(null, false));
    }

    @Test
    void beetleLengthAndReachFollowTheMethod() {
        // The 21 matches 1.01 × 20 = 20.2 rounded up.
        assertEquals(21L, NativeFusionPolicy.beetleDurationTicks(1.01));
        // Zero and NaN both fall back to the beetle's default duration instead of giving a zero or
        // invalid length.
        assertEquals(FusionMethod.BEETLE.defaultDuration(), NativeFusionPolicy.beetleDurationTicks(0.0));
        assertEquals(FusionMethod.BEETLE.defaultDuration(), NativeFusionPolicy.beetleDurationTicks(Double.NaN));
        assertEquals(24.0, NativeFusionPolicy.maximumRange(FusionMethod.POTARA));
        assertEquals(6.0, NativeFusionPolicy.maximumRange(FusionMethod.DANCE));
    }

    private static FusionParticipantSnapshot contributor(String race) {
        // The race is passed for both string arguments, so each contributor is named after its
        // race.
        return FusionParticipantSnapshot.npc(UUID.randomUUID(), race, race, new CompoundTag());
    }

    @Test
    void theBodyIsTheControllersAndTheHeadTheFirstWithHair() {
        List<FusionParticipantSnapshot> namekianFirst = List.of(contributor("namekian"), contributor("saiyan"));
        // The body race is the first contributor's, even though the head comes from the second
        // here.
        assertEquals("namekian", UltraAnatomyOwnershipPolicy.primaryRace(namekianFirst));
        assertEquals("saiyan", UltraAnatomyOwnershipPolicy.headRace(namekianFirst));
        // With a majin first, the head stays with the first contributor, so namekian is skipped
        // for the head and not for the body.
        assertEquals("majin", UltraAnatomyOwnershipPolicy.headRace(List.of(contributor("majin"), contributor("namekian"))));
        // An empty contributor list yields an empty string rather than null or an exception.
        assertEquals("", UltraAnatomyOwnershipPolicy.primaryRace(List.of()));
    }
}
