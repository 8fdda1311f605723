/*
 * Holds mutable display settings for one ad: size, item count, and loaded and clicked flags. The
 * setters return the same instance, so calls can be chained.
 */
package com.melnovio.common.ad.api;

import java.util.List;

public class AdDisplayOptions{
    public int width = 0, height = 0;
    public int itemCount = 0;
    public boolean loaded = false;
    public boolean clicked = false;

    public AdDisplayOptions setWidth(int width){
        this.width = width;
        return this;
    }

    public AdDisplayOptions setHeight(int height){
        this.height = height;
        return this;
    }

    public AdDisplayOptions markClicked() {
        this.clicked = true;
        return this;
    }

    /**
     * A null list counts as zero items, and a list of 3 elements gives itemCount 3.
     */
    public AdDisplayOptions setItems(List<?> items ) {
        this.itemCount = items == null ? 0: items.size();
        return this;
    }

    /**
     * Unlike the chained setters, this returns the flag's new value, which is true here and false
     * in markNotLoaded.
     */
    public boolean markLoaded(){
        this.loaded = true;
        return true;
    }

    public boolean markNotLoaded(){
        this.loaded = false;
        return false;
    }
}
