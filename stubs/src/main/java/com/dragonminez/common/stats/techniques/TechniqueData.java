// Stand-in for the host mod's technique: id, name, author, allowed races and cost, saved to NBT with its class type
package com.dragonminez.common.stats.techniques;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public abstract class TechniqueData {
    private String id = "";
    private String name = "";
    private String author = "";
    private float tpCost = 0.0F;
    private int experience = 0;
    private List<String> allowedRaces = new ArrayList<>();

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public float getTpCost() {
        return this.tpCost;
    }

    public void setTpCost(float tpCost) {
        this.tpCost = tpCost;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }

    public List<String> getAllowedRaces() {
        return this.allowedRaces;
    }

    public void setAllowedRaces(List<String> allowedRaces) {
        this.allowedRaces = new ArrayList<>(allowedRaces);
    }

    public static String generateId(String author, String name) {
        return (author + "_" + name).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    public abstract String getTechClassType();

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("TechClassType", getTechClassType());
        tag.m_128359_("Id", this.id);
        tag.m_128359_("Name", this.name);
        tag.m_128359_("Author", this.author);
        tag.m_128350_("TpCost", this.tpCost);
        tag.m_128405_("Experience", this.experience);
        ListTag races = new ListTag();
        for (String race : this.allowedRaces) races.add(StringTag.m_129297_(race));
        tag.m_128365_("AllowedRaces", races);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.m_128441_("Id")) this.id = tag.m_128461_("Id");
        if (tag.m_128441_("Name")) this.name = tag.m_128461_("Name");
        if (tag.m_128441_("Author")) this.author = tag.m_128461_("Author");
        if (tag.m_128441_("TpCost")) this.tpCost = tag.m_128457_("TpCost");
        if (tag.m_128441_("Experience")) this.experience = tag.m_128451_("Experience");
        this.allowedRaces = new ArrayList<>();
        ListTag races = tag.m_128437_("AllowedRaces", 8);
        for (int index = 0; index < races.size(); index++) this.allowedRaces.add(races.m_128778_(index));
    }

    public static TechniqueData fromTag(CompoundTag tag) {
        TechniqueData technique = switch (tag.m_128461_("TechClassType")) {
            case "KI" -> new KiAttackData();
            case "STRIKE" -> new StrikeAttackData();
            case "EVASION" -> new EvasionAttackData();
            case "REVIVE" -> new ReviveTechniqueData();
            default -> null;
        };
        if (technique != null) technique.load(tag);
        return technique;
    }
}
