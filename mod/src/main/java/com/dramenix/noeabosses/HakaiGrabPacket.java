/*
 * Describes a grab between a holder and a target entity with a sequence, phase, duration,
 * position, size, target UUID and dimension. Reading and writing use the same field order, and
 * handling queues work that passes the record to HakaiGrabVisual.accept only on the client dist.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.HakaiGrabVisual;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record HakaiGrabPacket(int holder,int target,long sequence,int phase,int duration,double x,double y,double z,float width,float height,UUID targetUuid,ResourceLocation dimension){
 /**
  * phase comes back as a signed byte, so a value above 127 that was written is read as a negative
  * number.
  */
 public HakaiGrabPacket(FriendlyByteBuf b){this(b.m_130242_(),b.m_130242_(),b.readLong(),b.readByte(),b.m_130242_(),b.readDouble(),b.readDouble(),b.readDouble(),b.readFloat(),b.readFloat(),b.m_130259_(),b.m_130281_());}
 public void encode(FriendlyByteBuf b){b.m_130130_(holder);b.m_130130_(target);b.writeLong(sequence);b.writeByte(phase);b.m_130130_(duration);b.writeDouble(x);b.writeDouble(y);b.writeDouble(z);b.writeFloat(width);b.writeFloat(height);b.m_130077_(targetUuid);b.m_130085_(dimension);}
 /**
  * unsafeRunWhenOn keeps the client visual class from being touched unless the running dist is
  * CLIENT.
  */
 public void handle(Supplier<NetworkEvent.Context> c){c.get().enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->HakaiGrabVisual.accept(this)));c.get().setPacketHandled(true);}
}
