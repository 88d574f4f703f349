// Stand-in for Paper's API.
package org.bukkit.inventory;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Only bows, swords and shields give 1; Paper uses each material's own limit, such as 16 for
     * ender pearls.
     */
    public int getMaxStackSize() { return type == Material.BOW || type.name().endsWith("_SWORD") || type == Material.SHIELD ? 1 : 64; }
    public boolean hasItemMeta() { return meta != null && !meta.equals(new standin.Meta()); }
    public ItemMeta getItemMeta() { return meta == null ? new standin.Meta() : meta.clone(); }
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }
    public PersistentDataContainer getPersistentDataContainer() { return getItemMeta().getPersistentDataContainer(); }
    /**
     * Skips Paper's check that the enchantment fits the item and level.
     */
    public void addEnchantment(Enchantment e, int level) { standin.Meta m = (standin.Meta) getItemMeta(); m.incanti.put(e, level); setItemMeta(m); }
    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && Objects.equals(o.getItemMeta(), getItemMeta()); }
    @Override public ItemStack clone() {
        try { ItemStack s = (ItemStack) super.clone(); if (meta != null) s.meta = meta.clone(); return s; }
        catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
