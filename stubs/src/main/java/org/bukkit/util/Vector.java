// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    protected double x, y, z;
    public Vector() {}
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public Vector(int x, int y, int z) { this((double) x, y, z); }
    public Vector(float x, float y, float z) { this((double) x, y, z); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector setX(double v) { x = v; return this; }
    public Vector setY(double v) { y = v; return this; }
    public Vector setZ(double v) { z = v; return this; }
    public Vector setX(int v) { x = v; return this; }
    public Vector setY(int v) { y = v; return this; }
    public Vector setZ(int v) { z = v; return this; }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(Vector v) { x *= v.x; y *= v.y; z *= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector multiply(int m) { return multiply((double) m); }
    public Vector multiply(float m) { return multiply((double) m); }
    public Vector divide(Vector v) { x /= v.x; y /= v.y; z /= v.z; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double distanceSquared(Vector o) { return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z); }
    public double distance(Vector o) { return Math.sqrt(distanceSquared(o)); }
    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }
    public Vector crossProduct(Vector o) { double nx = y * o.z - o.y * z, ny = z * o.x - o.z * x, nz = x * o.y - o.x * y; x = nx; y = ny; z = nz; return this; }
    public Vector normalize() { double l = length(); x /= l; y /= l; z /= l; return this; }
    public Vector zero() { x = y = z = 0; return this; }
    public float angle(Vector o) { return (float) Math.acos(Math.min(Math.max(dot(o) / (length() * o.length()), -1), 1)); }
    public Vector rotateAroundY(double a) { double c = Math.cos(a), s = Math.sin(a), nx = c * x + s * z, nz = -s * x + c * z; x = nx; z = nz; return this; }
    public Vector rotateAroundX(double a) { double c = Math.cos(a), s = Math.sin(a), ny = c * y - s * z, nz = s * y + c * z; y = ny; z = nz; return this; }
    public Vector rotateAroundZ(double a) { double c = Math.cos(a), s = Math.sin(a), nx = c * x - s * y, ny = s * x + c * y; x = nx; y = ny; return this; }
    public boolean isZero() { return x == 0 && y == 0 && z == 0; }
    public Location toLocation(World w) { return new Location(w, x, y, z); }
    public Location toLocation(World w, float yaw, float pitch) { return new Location(w, x, y, z, yaw, pitch); }
    @Override public Vector clone() { try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); } }
    @Override public boolean equals(Object o) { return o instanceof Vector v && Math.abs(v.x - x) < 1e-6 && Math.abs(v.y - y) < 1e-6 && Math.abs(v.z - z) < 1e-6; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return x + "," + y + "," + z; }
}
