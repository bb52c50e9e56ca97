/*
 * JPA and MessagePack entity for a named page that holds its components and an optional background
 * image. The image is kept in a FileByteArray, so its bytes go through that class's per-path cache
 * and image file. Components are loaded eagerly and saved with the page. clone builds an unsaved
 * copy with fresh FileByteArray objects for the page image and for each component image.
 */
package com.galdetix.uibuilder.domain;

import com.galdetix.uibuilder.Md5;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.msgpack.annotation.Message;

@Message
@Entity
@Table(name = "page")
public class Page {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "i")
    public Integer i;

    @Column(name = "name")
    private String name;

    @Fetch(value = FetchMode.JOIN)
    @ManyToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @Column(name = "components")
    private List<Component> components = new ArrayList<>();

    @JoinColumn(name = "page_image")
    @ManyToOne(cascade = CascadeType.ALL)
    private FileByteArray pageImage;

    public FileByteArray getPageImageAsFileByteArray(){
        return pageImage;
    }

    public byte[] getPageImage() {
        // With no image set, null is returned without touching the file cache.
        if (pageImage == null)
            return null;

        return pageImage.get();
    }

    public void setPageImage(byte[] pageImage) {
        // The path is whatever Md5.md5 returns for the bytes. If that path is already in the
        // FileByteArray cache, the bytes cached first for it are kept.
        this.pageImage = new FileByteArray(Md5.md5(pageImage), pageImage);
    }


    public List<Component> getComponents() {
        return components;
    }

    public Component getComponent(int x, int y) {
        // Returns the first component at (x, y) in list order, or null when none is there.
        for (Component component : getComponents()) {
            if (component.getX() == x && component.getY() == y)
                return component;
        }

        return null;
    }

    public void setComponents(List<Component> components) {
        this.components = components;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Page(String name) {
        this.name = name;
    }

    public Page() {
    }

    @Override
    public Page clone() {
        Page page = new Page();

        // The bytes read are copied with clone before being wrapped again under the name Md5.md5
        // gives them.
        if (getPageImage() != null)
            page.setPageImage(getPageImage().clone());

        page.setName(new String(getName()));

        List<Component> componentList = new ArrayList<>();

        getComponents().forEach(component -> {
            // A null image becomes an empty array, so every copied component gets a FileByteArray,
            // even one with no image.
            byte[] image = new byte[]{};
            byte[] pressedImage = new byte[]{};

            if (component.getImage() != null) {
                image = component.getImage().clone();
            }
            if (component.getPressedImage() != null) {
                pressedImage = component.getPressedImage().clone();

            }


            // These paths carry the absolute images folder, but FileByteArray writes to the name
            // after the last slash, so the file is still images/ followed by the Md5.md5 result.
            // The cache entry, however, is keyed by the full path. The new page is passed to each
            // copied component.
            componentList.add(new Component(
                    new String(component.getName()),
                    new String(component.getId()),
                    new FileByteArray(Paths.get(".").toAbsolutePath().normalize().toString() + "/images/" + Md5.md5(image), image),
                    new FileByteArray(Paths.get(".").toAbsolutePath().normalize().toString() + "/images/" + Md5.md5(pressedImage), pressedImage),
                    new String(component.getType()),
                    page,
                    component.getX(),
                    component.getY()));
        });

        page.setComponents(componentList);

        return page;
    }

    @Override
    public String toString() {
        return getName();
    }
}
