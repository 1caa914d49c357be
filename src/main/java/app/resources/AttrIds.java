/*
 * Holds five shared int arrays of attribute ids. final fixes each reference, but the elements stay
 * writable, so a change to one is seen by every reader.
 */
package app.resources;

/**
 * Attribute id arrays for styleable resources.
 */
public abstract class AttrIds {
    /**
     * Each array lists its ids in ascending numeric order. paddingAttrs and layoutAttrs share
     * their first id.
     */
    public static final int[] paddingAttrs = new int[]{
            16843173, 16843551, 16844359, 2130903081, 2130903196
    };
    public static final int[] fontAttrs = new int[]{
            2130903171, 2130903172, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177
    };
    public static final int[] shapeAttrs = new int[]{
            16844082, 16844083, 16844095, 16844143, 16844144, 2130903169, 2130903178, 2130903179,
            2130903180, 2130903317
    };
    public static final int[] textAttrs = new int[]{
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
            16844048, 16844049, 16844050, 16844051
    };
    public static final int[] layoutAttrs = new int[]{
            16843173, 16844052
    };
}
