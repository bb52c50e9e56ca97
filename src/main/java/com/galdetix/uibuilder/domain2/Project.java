/*
 * Plain, non-persistent counterpart of the project model, with the same image compression steps
 * over its own Page and Component types. compress rescales each non-empty component image and
 * pressed image to a 100 by 100 PNG. It then swaps each one for the first equal array held by any
 * component, so duplicates end up sharing one array.
 */
package com.galdetix.uibuilder.domain2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

public class Project {
    public byte[] lookUpImage(byte[] image){
        // Unlike the entity Project, page images are not searched, and a miss gives null rather
        // than the argument.
        for(Page page : pages){
            for(Component component : page.getComponents()){
                if(Arrays.equals(image, component.getImage())){
                    return component.getImage();
                }else if(Arrays.equals(image, component.getPressedImage())){
                    return component.getPressedImage();
                }
            }
        }

        return null;
    }

    public static byte[] imageToByteArray(Image i){
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

        try{
            ImageIO.write(SwingFXUtils.fromFXImage(i, null), "png", byteOutput);

            return byteOutput.toByteArray();

        }catch(IOException e){
            e.printStackTrace();
            return null;
        }
    }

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
                    // The same scaling applies: the image is stretched to exactly 100 by 100
                    // pixels, its aspect ratio is ignored, and no smoothing is used.
                    Image image = new Image(new ByteArrayInputStream(component.getImage()), 100, 100, false, false);
                    component.setImage(imageToByteArray(image));
                }

                if (component.getPressedImage().length > 0) {
                    Image image2 = new Image(new ByteArrayInputStream(component.getPressedImage()), 100, 100, false, false);
                    component.setPressedImage(imageToByteArray(image2));
                }

            }
        }

        for (Page page : pages) {
            for (Component component : page.getComponents()) {
                byte[] image = lookUpImage(component.getImage());
                byte[] image2 = lookUpImage(component.getPressedImage());

                // The null checks keep the current array when lookUpImage finds no match.
                if(image != null){
                    component.setImage(image);
                }
                if(image2 != null){
                    component.setPressedImage(image2);
                }
            }
        }
    }
}
