/*
 * Entity at the root of a saved project: an eagerly loaded list of pages, with helpers to shrink
 * and share image data. compress first rescales every non-empty component image and pressed image
 * to a 100 by 100 PNG. It then replaces each one with the first equal array found in page order,
 * so equal images end up as one array handed to every component. lookUpImage does that search and
 * imageToByteArray does the PNG encoding.
 */
package com.galdetix.uibuilder.domain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.msgpack.annotation.Message;

@XmlRootElement
@Message
@Entity
@Table(name = "project")
public class Project {

    public byte[] lookUpImage(byte[] image){
        // The search goes page by page: the page image first, then each component's image and
        // pressed image. The first equal array wins.
        for(Page page : pages){
            if(Arrays.equals(image, page.getPageImage())){
                return page.getPageImage();
            }

            for(Component component : page.getComponents()){
                if(Arrays.equals(image, component.getImage())){
                    return component.getImage();
                }else if(Arrays.equals(image, component.getPressedImage())){
                    return component.getPressedImage();
                }
            }
        }

        // With no match, the argument itself comes back unchanged.
        return image;
    }

    public static byte[] imageToByteArray(Image i){
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

        try{
            ImageIO.write(SwingFXUtils.fromFXImage(i, null), "png", byteOutput);

            return byteOutput.toByteArray();

        }catch(IOException e){
            // A failed encoding prints its trace and returns null instead of bytes.
            e.printStackTrace();
            return null;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "i")
    public Integer i;

    @Fetch(value = FetchMode.JOIN)
    @ManyToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @Column(name = "pages")
    private List<Page> pages = new ArrayList<>();

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    public void compress() {
        for (Page page : pages) {
            for (Component component : page.getComponents()) {
                if (component.getImage().length > 0) {
                    // A width and height of 100, with preserveRatio and smooth both false, stretch
                    // the image to exactly 100 by 100 pixels without smoothing, whatever its
                    // aspect ratio.
                    Image image = new Image(new ByteArrayInputStream(component.getImage()), 100, 100, false, false);
                    component.setImage(imageToByteArray(image));
                }

                if (component.getPressedImage().length > 0) {
                    Image image2 = new Image(new ByteArrayInputStream(component.getPressedImage()), 100, 100, false, false);
                    component.setPressedImage(imageToByteArray(image2));
                }

            }
        }

        // This pass runs after every component image has been rescaled, so the search compares
        // rescaled bytes. A component's own image matches, at the latest, when the search reaches
        // it.
        for (Page page : pages) {
            for (Component component : page.getComponents()) {
                component.setImage(lookUpImage(component.getImage()));
                component.setPressedImage(lookUpImage(component.getPressedImage()));
            }
        }
    }
}
