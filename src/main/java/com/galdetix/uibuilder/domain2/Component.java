/*
 * A plain bean for the older project format, with no key, no target page and no persistence. Its
 * images are raw byte arrays held by reference, so getImage returns the very array that was set,
 * and two components can share one array.
 */
package com.galdetix.uibuilder.domain2;

/**
 * A component of the older project format, which holds its icon and pressed icon as bytes.
 */
public class Component {

    private String name;

    private String id;

    private String type;

    private byte[] image;

    private byte[] pressedImage;

    private int x;

    private int y;

    public Component() {
    }

    /**
     * As in the current model, the images come before type in the arguments.
     */
    public Component(String name, String id, byte[] image, byte[] pressedImage, String type, int x, int y) {
        this.name = name;
        this.id = id;
        this.image = image;
        this.pressedImage = pressedImage;
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public byte[] getPressedImage() {
        return pressedImage;
    }

    public void setPressedImage(byte[] pressedImage) {
        this.pressedImage = pressedImage;
    }
}
