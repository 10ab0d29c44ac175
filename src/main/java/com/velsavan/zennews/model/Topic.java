package com.velsavan.zennews.model;

/**
 * A news topic as stored under "topics" in the database: its snake_case name (also its key) and
 * the address of its icon. Whether the reader picked it is kept here too, but never stored.
 */
public class Topic {
    private String name;
    private String imageURL;
    private boolean selected;

    /** Used by the database to build a topic from its data. */
    public Topic() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Display form, e.g. "world_news" becomes "WORLD NEWS". */
    public String getDisplayName() {
        return name.replace('_', ' ').toUpperCase();
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
