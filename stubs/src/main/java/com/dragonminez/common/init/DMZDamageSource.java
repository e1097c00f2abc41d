// Stand-in for the host mod's technique damage source: a damage source carrying its message id and technique name
package com.dragonminez.common.init;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public class DMZDamageSource extends DamageSource {
    private final String messageId;
    private final String techniqueName;

    public DMZDamageSource(Holder<DamageType> type, Entity attacker, String messageId, String techniqueName) {
        super(type, attacker);
        this.messageId = messageId;
        this.techniqueName = techniqueName;
    }
}
