// Stand-in for the host mod's named stat bonuses: each bonus adds to or multiplies one stat, saved to NBT
package com.dragonminez.common.stats.character;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class BonusStats {
    public record Bonus(String stat, String name, String operation, double value, boolean split) {
    }

    private final List<Bonus> bonuses = new ArrayList<>();

    public void addBonusSplit(String stat, String name, String operation, double value, boolean split) {
        this.bonuses.add(new Bonus(stat, name, operation, value, split));
    }

    public void addBonus(String stat, String name, String operation, double value, boolean split) {
        this.bonuses.add(new Bonus(stat, name, operation, value, split));
    }

    public boolean hasBonus(String stat, String name) {
        return this.bonuses.stream().anyMatch(bonus -> bonus.stat().equals(stat) && bonus.name().equals(name));
    }

    public void removeBonus(String stat, String name) {
        this.bonuses.removeIf(bonus -> bonus.stat().equals(stat) && bonus.name().equals(name));
    }

    public void removeAllBonuses(String name) {
        this.bonuses.removeIf(bonus -> bonus.name().equals(name));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Bonus bonus : this.bonuses) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Stat", bonus.stat());
            row.m_128359_("Name", bonus.name());
            row.m_128359_("Operation", bonus.operation());
            row.m_128347_("Value", bonus.value());
            row.m_128379_("Split", bonus.split());
            list.add(row);
        }
        tag.m_128365_("Bonuses", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        this.bonuses.clear();
        ListTag list = tag.m_128437_("Bonuses", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag row = list.m_128728_(index);
            this.bonuses.add(new Bonus(row.m_128461_("Stat"), row.m_128461_("Name"), row.m_128461_("Operation"),
                    row.m_128459_("Value"), row.m_128471_("Split")));
        }
    }
}
