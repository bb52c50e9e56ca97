/*
 * A persisted entity, also marked for msgpack, that holds one control's name, id, type, grid cell,
 * target page and two images. Each image is kept as a FileByteArray named by the MD5 of its bytes.
 * The byte[] getters and setters unwrap and wrap those objects, while the AsFileByteArray getters
 * hand out the objects themselves. The links to the target page and to both images are many-to-one
 * with every cascade, so merging a component also merges its page and images.
 */
package com.galdetix.uibuilder.domain;

import com.galdetix.uibuilder.Md5;

import javafx.scene.image.Image;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.msgpack.annotation.Message;

/**
 * A control in one grid cell of a page. x is the cell's row and y its column; page is the page the
 * control leads to, which may be the page holding it.
 */
@Message
@Entity
@Table(name = "component")
public class Component {

    /**
     * Generated database key, null on a new Component; the string id below is a separate value the
     * user types, such as "L1".
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "i")
    public Integer i;

    @Column(name = "name")
    private String name;

    @Column(name = "id")
    private String id;

    @Column(name = "type")
    private String type;

    @JoinColumn(name = "image")
    @ManyToOne(cascade = CascadeType.ALL)
    private FileByteArray image;

    @JoinColumn(name = "pressed_image")
    @ManyToOne(cascade = CascadeType.ALL)
    private FileByteArray pressedImage;

    @JoinColumn(name = "page")
    @ManyToOne(cascade = CascadeType.ALL)
    private Page page;

    @Column(name = "x")
    private int x;

    @Column(name = "y")
    private int y;

    /**
     * JPA needs a no-argument constructor to build the entity when it reads rows.
     */
    public Component() {
    }

    /**
     * Both images come before type in the arguments, which differs from the order of the fields.
     */
    public Component(String name, String id, FileByteArray image, FileByteArray pressedImage, String type, Page page,
            int x, int y) {
        this.name = name;
        this.id = id;
        this.image = image;
        this.pressedImage = pressedImage;
        this.type = type;
        this.page = page;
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

    public Page getPage() {
        return page;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public FileByteArray getImagesAsFileByteArray() {
        return image;
    }

    public FileByteArray getPressedImagesAsFileByteArray() {
        return pressedImage;
    }

    /**
     * Returns null when no image is set; otherwise returns the bytes held by the FileByteArray.
     */
    public byte[] getImage() {
        if (image == null)
            return null;

        return image.get();
    }

    /**
     * The file name is Md5.md5 of the bytes, as for Page.setPageImage.
     */
    public void setImage(byte[] image) {
        // A new FileByteArray is assigned rather than the old one being changed, so another
        // component that shares the old object keeps its own image.
        this.image = new FileByteArray(Md5.md5(image), image);
    }

    public byte[] getPressedImage() {
        if (pressedImage == null)
            return null;

        return pressedImage.get();
    }

    public void setPressedImage(byte[] pressedImage) {
        this.pressedImage = new FileByteArray(Md5.md5(pressedImage), pressedImage);
    }

    /**
     * Has no null check, unlike getImage, so an image must be set before this is called.
     */
    public Image getImageAsImage() {
        return image.getAsImage();
    }
}
