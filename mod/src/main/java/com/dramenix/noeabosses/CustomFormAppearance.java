/*
 * Holds a Creator appearance choice (template, head and antenna identifiers, a body type and an
 * outline flag) and moves it between NBT and the network buffer. valid() allows identifiers of at
 * most 256 or 128 characters from a fixed character set, empty included, and a bodyType from -1 to
 * 100. LEGACY, made of empty strings and -1, is the fallback whenever a loaded value fails that
 * check.
 */
package com.dramenix.noeabosses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/** Immutable Creator appearance payload with validation, NBT and network encoding. */
public record CustomFormAppearance(String template, String head, String antenna, int bodyType,
                                   boolean godOutline) {
    public static final CustomFormAppearance LEGACY = new CustomFormAppearance("", "", "", -1);

    public CustomFormAppearance(String template, String head, String antenna, int bodyType) {
        this(template, head, antenna, bodyType, false);
    }

    /**
     * Reads fields in the same order and with the same length limits that encode writes them. It
     * does not call valid(), so callers must check decoded values.
     */
    public CustomFormAppearance(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(256), buffer.m_130136_(128), buffer.m_130136_(128), buffer.m_130242_(),
                buffer.readBoolean());
    }

    public CustomFormAppearance withGodOutline(boolean enabled) {
        return new CustomFormAppearance(template, head, antenna, bodyType, enabled);
    }

    public boolean valid() {
        return identifier(template, 256) && identifier(head, 128) && identifier(antenna, 128)
                && bodyType >= -1 && bodyType <= 100;
    }

    private static boolean identifier(String value, int limit) {
        return value != null && value.length() <= limit && value.matches("[a-zA-Z0-9_./:+-]*");
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("template", template);
        tag.m_128359_("head", head);
        tag.m_128359_("antenna", antenna);
        tag.m_128405_("bodyType", bodyType);
        tag.m_128379_("godOutline", godOutline);
        return tag;
    }

    /**
     * An absent bodyType falls back to -1. Any invalid result collapses to LEGACY, which also
     * drops the stored godOutline flag.
     */
    public static CustomFormAppearance load(CompoundTag tag) {
        CustomFormAppearance value = new CustomFormAppearance(
                tag.m_128461_("template"), tag.m_128461_("head"), tag.m_128461_("antenna"),
                tag.m_128441_("bodyType") ? tag.m_128451_("bodyType") : -1,
                tag.m_128471_("godOutline"));
        return value.valid() ? value : LEGACY;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(template, 256);
        buffer.m_130072_(head, 128);
        buffer.m_130072_(antenna, 128);
        buffer.m_130130_(bodyType);
        buffer.writeBoolean(godOutline);
    }
}
