// Stand-in for Minecraft's Vec3: an immutable double vector with the game's vector math
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;

/**
 * The SRG fields and the plain x, y, z fields hold the same values, set once in the constructor,
 * so either can be read.
 */
public class Vec3 {
    /** ZERO */
    public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);
    public static final Vec3 ZERO = f_82478_;

    /** x */
    public final double f_82479_;
    /** y */
    public final double f_82480_;
    /** z */
    public final double f_82481_;
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** atCenterOf */
    public static Vec3 m_82512_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
    }

    /** atLowerCornerOf */
    public static Vec3 m_82528_(Vec3i pos) {
        return new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** atBottomCenterOf */
    public static Vec3 m_82539_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
    }

    /** directionFromRotation(xRot, yRot) in degrees */
    public static Vec3 m_82498_(float xRot, float yRot) {
        float yCos = Mth.m_14089_(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float ySin = Mth.m_14031_(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float xCos = -Mth.m_14089_(-xRot * ((float) Math.PI / 180F));
        float xSin = Mth.m_14031_(-xRot * ((float) Math.PI / 180F));
        return new Vec3(ySin * xCos, xSin, yCos * xCos);
    }

    /** normalize */
    public Vec3 m_82541_() {
        double length = Math.sqrt(f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_);
        return length < 1.0E-4D ? f_82478_ : new Vec3(f_82479_ / length, f_82480_ / length, f_82481_ / length);
    }

    /** dot */
    public double m_82526_(Vec3 other) {
        return f_82479_ * other.f_82479_ + f_82480_ * other.f_82480_ + f_82481_ * other.f_82481_;
    }

    /** cross */
    public Vec3 m_82537_(Vec3 other) {
        return new Vec3(f_82480_ * other.f_82481_ - f_82481_ * other.f_82480_,
                f_82481_ * other.f_82479_ - f_82479_ * other.f_82481_,
                f_82479_ * other.f_82480_ - f_82480_ * other.f_82479_);
    }

    /** subtract(Vec3) */
    public Vec3 m_82546_(Vec3 other) {
        return m_82492_(other.f_82479_, other.f_82480_, other.f_82481_);
    }

    /** subtract(x, y, z) */
    public Vec3 m_82492_(double x, double y, double z) {
        return m_82520_(-x, -y, -z);
    }

    /** add(Vec3) */
    public Vec3 m_82549_(Vec3 other) {
        return m_82520_(other.f_82479_, other.f_82480_, other.f_82481_);
    }

    /** add(x, y, z) */
    public Vec3 m_82520_(double x, double y, double z) {
        return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z);
    }

    /** distanceTo */
    public double m_82554_(Vec3 other) {
        return Math.sqrt(m_82557_(other));
    }

    /** distanceToSqr(Vec3) */
    public double m_82557_(Vec3 other) {
        return m_82531_(other.f_82479_, other.f_82480_, other.f_82481_);
    }

    /** distanceToSqr(x, y, z) */
    public double m_82531_(double x, double y, double z) {
        double dx = x - f_82479_;
        double dy = y - f_82480_;
        double dz = z - f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** scale */
    public Vec3 m_82490_(double factor) {
        return m_82542_(factor, factor, factor);
    }

    /** multiply(x, y, z) */
    public Vec3 m_82542_(double x, double y, double z) {
        return new Vec3(f_82479_ * x, f_82480_ * y, f_82481_ * z);
    }

    /** length */
    public double m_82553_() {
        return Math.sqrt(m_82556_());
    }

    /** lengthSqr */
    public double m_82556_() {
        return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_;
    }

    /** horizontalDistance */
    public double m_165924_() {
        return Math.sqrt(m_165925_());
    }

    /** horizontalDistanceSqr */
    public double m_165925_() {
        return f_82479_ * f_82479_ + f_82481_ * f_82481_;
    }

    /** lerp */
    public Vec3 m_165921_(Vec3 to, double delta) {
        return new Vec3(Mth.m_14139_(delta, f_82479_, to.f_82479_), Mth.m_14139_(delta, f_82480_, to.f_82480_),
                Mth.m_14139_(delta, f_82481_, to.f_82481_));
    }

    /** yRot (radians) */
    public Vec3 m_82524_(float angle) {
        float cos = Mth.m_14089_(angle);
        float sin = Mth.m_14031_(angle);
        return new Vec3(f_82479_ * cos + f_82481_ * sin, f_82480_, f_82481_ * cos - f_82479_ * sin);
    }

    public Vec3 add(Vec3 other) {
        return m_82549_(other);
    }

    public Vec3 add(double x, double y, double z) {
        return m_82520_(x, y, z);
    }

    public Vec3 subtract(Vec3 other) {
        return m_82546_(other);
    }

    public Vec3 scale(double factor) {
        return m_82490_(factor);
    }

    public Vec3 normalize() {
        return m_82541_();
    }

    public double lengthSqr() {
        return m_82556_();
    }

    public double distanceToSqr(Vec3 other) {
        return m_82557_(other);
    }

    public Vec3 cross(Vec3 other) {
        return m_82537_(other);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Vec3 v && Double.compare(v.f_82479_, f_82479_) == 0
                && Double.compare(v.f_82480_, f_82480_) == 0 && Double.compare(v.f_82481_, f_82481_) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(f_82479_);
        int result = (int) (bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(f_82480_);
        result = 31 * result + (int) (bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(f_82481_);
        return 31 * result + (int) (bits ^ bits >>> 32);
    }

    @Override
    public String toString() {
        return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")";
    }
}
