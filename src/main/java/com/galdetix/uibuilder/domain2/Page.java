package com.galdetix.uibuilder.domain2;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the older project format, which holds its image as bytes.
 */
public class Page {

    private String name;

    private byte[] pageImage;

    private List<Component> components = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getPageImage() {
        return pageImage;
    }

    public void setPageImage(byte[] pageImage) {
        this.pageImage = pageImage;
    }

    public List<Component> getComponents() {
        return components;
    }
}
