// Stand-in for Paper's API.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    Class<C> getComplexType();
    /**
     * Paper's types also convert values; here only getComplexType exists.
     */
    PersistentDataType<String, String> STRING = () -> String.class;
}
