package com.quamelia.entity;

/** One button of a screen: a page ("url") or a sub-screen ("landing"). */
public class ScreenElement {

    private final String title;
    private final String type;
    private final String typeExtra;
    /**
     * Comes from the plist's "protected" flag. The tests show such a page opening with a
     * "protected" extra of true.
     */
    private final boolean isProtected;
    /**
     * Null when the plist omits it, while the other strings default to empty.
     */
    private final String customProperty;

    public ScreenElement(String title, String type, String typeExtra, boolean isProtected, String customProperty) {
        this.title = title;
        this.type = type;
        this.typeExtra = typeExtra;
        this.isProtected = isProtected;
        this.customProperty = customProperty;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    /** The page's url, or the landing's plist resource. */
    public String getTypeExtra() {
        return typeExtra;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public String getCustomProperty() {
        return customProperty;
    }
}
