/*
 * Carries one fusion composition snapshot from server to client and hands it to the client state
 * on the main thread. encode writes the fields in a fixed order, and read must consume exactly the
 * same order and types, so any change on one side has to be mirrored on the other. On write,
 * strings are capped at 192 characters and each collection has its own size cap. On read, a count
 * above the same cap, or a status ordinal outside the enum, throws instead of allocating.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.FusionCompositionClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record FusionCompositionS2CPacket(FusionCompositionSnapshot snapshot) {
    /**
     * Used as the limit both when writing and when reading, so both sides agree on the maximum
     * string length.
     */
    private static final int MAX_STRING = 192;

    public FusionCompositionS2CPacket(FriendlyByteBuf buf) { this(read(buf)); }

    public void encode(FriendlyByteBuf buf) {
        // A null snapshot is encoded as an inactive one with revision 0, so the reader always gets
        // the full field layout.
        FusionCompositionSnapshot s = snapshot == null
                ? FusionCompositionSnapshot.inactive(new UUID(0L, 0L), 0L) : snapshot;
        buf.m_130077_(s.playerId());
        buf.m_130103_(s.revision());
        buf.writeBoolean(s.active());
        buf.writeBoolean(s.authoritative());
        buf.writeBoolean(s.controller());
        buf.writeBoolean(s.temporary());
        writeString(buf, s.sessionId());
        // Status goes over the wire as its enum ordinal, so reordering
        // ResolvedFormComposition.Status changes what existing packets mean.
        buf.m_130130_(s.status().ordinal());
        writeString(buf, s.reason());
        writeString(buf, s.method());
        writeString(buf, s.signature());
        // The caps of 9 layers and 5 races must match the limits read passes to readStrings;
        // otherwise the reader throws.
        writeStrings(buf, s.layerKeys(), 9);
        writeStrings(buf, s.contributorRaces(), 5);
        writeString(buf, s.visualRace());
        writeString(buf, s.headRace());
        writeAppearance(buf, s.appearance());
        writeAura(buf, s.auraLayers());
        writeMechanics(buf, s.mechanics());
        writeDrains(buf, s.runtimeDrains());
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The snapshot is applied in enqueued work rather than on the network thread, while the
        // packet is marked handled right away.
        context.enqueueWork(() -> FusionCompositionClientState.accept(snapshot));
        context.setPacketHandled(true);
    }

    private static FusionCompositionSnapshot read(FriendlyByteBuf buf) {
        UUID playerId = buf.m_130259_();
        long revision = buf.m_130258_();
        boolean active = buf.readBoolean();
        boolean authoritative = buf.readBoolean();
        boolean controller = buf.readBoolean();
        boolean temporary = buf.readBoolean();
        String sessionId = readString(buf);
        int statusOrdinal = buf.m_130242_();
        ResolvedFormComposition.Status[] values = ResolvedFormComposition.Status.values();
        // Checked before indexing, so a bad ordinal fails with IllegalArgumentException and not an
        // index error.
        if (statusOrdinal < 0 || statusOrdinal >= values.length) {
            throw new IllegalArgumentException("Invalid fusion-composition status");
        }
        String reason = readString(buf);
        String method = readString(buf);
        String signature = readString(buf);
        List<String> layers = readStrings(buf, 9);
        List<String> races = readStrings(buf, 5);
        String visualRace = readString(buf);
        String headRace = readString(buf);
        ResolvedFormComposition.Appearance appearance = readAppearance(buf);
        List<ResolvedFormComposition.AuraLayer> aura = readAura(buf);
        FormCompositionRequest.Mechanics mechanics = readMechanics(buf);
        FormCompositionRequest.RuntimeDrains drains = readDrains(buf);
        return new FusionCompositionSnapshot(playerId, revision, active, authoritative, controller,
                temporary, sessionId, values[statusOrdinal], reason, method, signature,
                layers, races, visualRace, headRace, appearance, aura, mechanics, drains);
    }

    private static void writeAppearance(FriendlyByteBuf b, ResolvedFormComposition.Appearance a) {
        // A presence flag comes first; false means no appearance fields follow, which
        // readAppearance turns back into null.
        b.writeBoolean(a != null);
        if (a == null) return;
        // A negative body type is sent as 0.
        writeString(b, a.race()); writeString(b, a.gender()); b.m_130130_(Math.max(0, a.bodyType()));
        writeString(b, a.customModel()); writeString(b, a.hairGeometry()); writeString(b, a.hairColor());
        writeString(b, a.eye1Color()); writeString(b, a.eye2Color()); writeString(b, a.skin1Color());
        writeString(b, a.skin2Color()); writeString(b, a.skin3Color()); writeString(b, a.extraFormLayer());
        writeString(b, a.extraFormColor()); writeString(b, a.tintColor()); b.writeDouble(a.tintIntensity());
        writeString(b, a.racePartsProfile()); writeString(b, a.physique());
        // Model scale is sent as three doubles, x then y then z, and readAppearance rebuilds a
        // Scale3 from them in that order.
        b.writeDouble(a.modelScale().x()); b.writeDouble(a.modelScale().y()); b.writeDouble(a.modelScale().z());
        b.writeDouble(a.physicalScale()); writeString(b, a.clothingOwner());
        writeString(b, a.fusionOutfit()); b.writeBoolean(a.temporaryFusionProjection());
    }
    private static ResolvedFormComposition.Appearance readAppearance(FriendlyByteBuf b) {
        if (!b.readBoolean()) return null;
        // Java evaluates arguments left to right, so the constructor arguments must follow exactly
        // the order in which writeAppearance wrote the fields.
        return new ResolvedFormComposition.Appearance(readString(b), readString(b), b.m_130242_(),
                readString(b), readString(b), readString(b), readString(b), readString(b),
                readString(b), readString(b), readString(b), readString(b), readString(b),
                readString(b), b.readDouble(), readString(b), readString(b),
                new FormCompositionRequest.Scale3(b.readDouble(), b.readDouble(), b.readDouble()),
                b.readDouble(), readString(b), readString(b), b.readBoolean());
    }

    private static void writeAura(FriendlyByteBuf b, List<ResolvedFormComposition.AuraLayer> values) {
        // Only the first 12 layers are sent; a list of 15 writes a count of 12 and drops the last
        // three.
        int count = Math.min(values == null ? 0 : values.size(), 12);
        b.m_130130_(count);
        for (int i = 0; i < count; i++) {
            ResolvedFormComposition.AuraLayer layer = values.get(i);
            // The layer index is clamped to be non-negative.
            writeString(b, layer.type()); b.m_130130_(Math.max(0, layer.layer()));
            writeString(b, layer.color()); b.writeDouble(layer.alpha());
        }
    }
    private static List<ResolvedFormComposition.AuraLayer> readAura(FriendlyByteBuf b) {
        int count = readCount(b, 12); ArrayList<ResolvedFormComposition.AuraLayer> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) values.add(new ResolvedFormComposition.AuraLayer(
                readString(b), b.m_130242_(), readString(b), b.readDouble()));
        return values;
    }
    private static void writeMechanics(FriendlyByteBuf b, FormCompositionRequest.Mechanics m) {
        // Null mechanics are sent as IDENTITY, so readMechanics can always read exactly 13
        // doubles.
        FormCompositionRequest.Mechanics normalized = m == null
                ? FormCompositionRequest.Mechanics.IDENTITY : m;
        b.writeDouble(normalized.strength()); b.writeDouble(normalized.strikePower());
        b.writeDouble(normalized.stamina()); b.writeDouble(normalized.defense());
        b.writeDouble(normalized.vitality()); b.writeDouble(normalized.kiPower());
        b.writeDouble(normalized.energy()); b.writeDouble(normalized.speed());
        b.writeDouble(normalized.staminaDrainMultiplier()); b.writeDouble(normalized.rawEnergyDrain());
        b.writeDouble(normalized.rawStaminaDrain()); b.writeDouble(normalized.rawHealthDrain());
        b.writeDouble(normalized.attackSpeed());
    }
    private static FormCompositionRequest.Mechanics readMechanics(FriendlyByteBuf b) {
        return new FormCompositionRequest.Mechanics(b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble());
    }
    private static void writeDrains(FriendlyByteBuf b, FormCompositionRequest.RuntimeDrains d) {
        // Null drains are sent as ZERO; the order energy, stamina, health matches readDrains.
        FormCompositionRequest.RuntimeDrains value = d == null ? FormCompositionRequest.RuntimeDrains.ZERO : d;
        b.writeDouble(value.energy()); b.writeDouble(value.stamina()); b.writeDouble(value.health());
    }
    private static FormCompositionRequest.RuntimeDrains readDrains(FriendlyByteBuf b) {
        return new FormCompositionRequest.RuntimeDrains(b.readDouble(), b.readDouble(), b.readDouble());
    }
    private static void writeStrings(FriendlyByteBuf b, List<String> values, int limit) {
        // Silently cuts the list to limit elements, and the count written reflects the cut.
        int count = Math.min(values == null ? 0 : values.size(), limit); b.m_130130_(count);
        for (int i = 0; i < count; i++) writeString(b, values.get(i));
    }
    private static List<String> readStrings(FriendlyByteBuf b, int limit) {
        int count = readCount(b, limit); ArrayList<String> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) values.add(readString(b));
        return values;
    }
    private static int readCount(FriendlyByteBuf b, int limit) {
        int count = b.m_130242_();
        // Rejects negative or oversized counts before the list is sized, which bounds what a
        // single packet can make the client allocate.
        if (count < 0 || count > limit) throw new IllegalArgumentException("Unbounded fusion-composition collection");
        return count;
    }
    private static void writeString(FriendlyByteBuf b, String value) {
        // The value passes through FusionCompositionSnapshot.bounded with MAX_STRING before being
        // written under the same maximum.
        b.m_130072_(FusionCompositionSnapshot.bounded(value, MAX_STRING), MAX_STRING);
    }
    /**
     * Reads under the same cap the writer used.
     */
    private static String readString(FriendlyByteBuf b) { return b.m_130136_(MAX_STRING); }
}
