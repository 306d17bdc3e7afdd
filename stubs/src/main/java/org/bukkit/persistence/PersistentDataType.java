// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Simple<>(Byte.class);
    PersistentDataType<Short, Short> SHORT = new Simple<>(Short.class);
    PersistentDataType<Integer, Integer> INTEGER = new Simple<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Simple<>(Long.class);
    PersistentDataType<Float, Float> FLOAT = new Simple<>(Float.class);
    PersistentDataType<Double, Double> DOUBLE = new Simple<>(Double.class);
    PersistentDataType<String, String> STRING = new Simple<>(String.class);
    /**
     * Lacks Bukkit's toPrimitive and fromPrimitive conversion methods, so types here only name
     * their classes.
     */
    Class<P> getPrimitiveType();
    Class<C> getComplexType();
    final class Simple<T> implements PersistentDataType<T, T> {
        private final Class<T> type;
        Simple(Class<T> type) { this.type = type; }
        public Class<T> getPrimitiveType() { return type; }
        public Class<T> getComplexType() { return type; }
    }
}
