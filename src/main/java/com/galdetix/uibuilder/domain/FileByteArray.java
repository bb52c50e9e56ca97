/*
 * Holds image bytes under a path and stores them as a file in the images folder of the working
 * directory, while only the id and the path are persisted. Two static maps, shared by every
 * instance, cache the raw bytes and the decoded JavaFX Image for each path. Once a path is cached,
 * all instances with that path see the same data, and later writes for it are skipped. The file
 * name is the part of the path after its last slash, so "a/b/x.png" is stored as images/x.png.
 */
package com.galdetix.uibuilder.domain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.msgpack.annotation.Message;

@Message
@Entity
@Table(name = "file_byte_array")
public class FileByteArray {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "i")
    public Integer i;

    /**
     * Keyed by the full path, not by the file name, so two paths ending in the same name share one
     * file but have separate cache entries.
     */
    @Transient
    private static Map<String, byte[]> cachedImages = new HashMap<>();

    @Transient
    private static Map<String, Image> cachedObjImages = new HashMap<>();

    @Column(name = "path")
    private String path;

    public FileByteArray() {

    }

    public FileByteArray(String path, byte[] array) {
        this.path = path;
        set(array);
    }

    public byte[] get() {
        // A cache hit returns the cached array itself, so a caller who changes it changes what
        // every instance with this path sees.
        if (cachedImages.containsKey(path))
            return cachedImages.get(path);

        try {

            Path file = Paths.get(Paths.get(".").toAbsolutePath().normalize().toString() + "/images/" + path.split("/")[path.split("/").length - 1]);

            byte[] bytes = Files.readAllBytes(file);
            cachedImages.put(path, bytes);

        } catch (IOException e) {
            // On a read failure nothing is cached, and the null from the map is returned.
            e.printStackTrace();
        }

        return cachedImages.get(path);
    }

    public String getPath() {
        return path;
    }

    public void set(byte[] array) {

        // Only the first set for a path that writes its file counts. Later arrays for a cached
        // path, and null arrays, are ignored.
        if (!cachedImages.containsKey(path) && array != null) {

            try {

                Path file = Paths.get(Paths.get(".").toAbsolutePath().normalize().toString() + "/images/" + path.split("/")[path.split("/").length - 1]);

                if (!Files.exists(file)) {
                    Files.createFile(file);
                }

                Files.write(file, array);

            } catch (IOException e) {
                e.printStackTrace();
                // Nothing is cached for a file that was not written, so get reads the file again.
                return;
            }

            cachedImages.put(path, array);
            // get() here returns the array just cached, and the decoded Image is stored so
            // getAsImage can reuse it.
            cachedObjImages.put(path, new Image(new ByteArrayInputStream(get())));
        }
    }

    @Override
    public FileByteArray clone() {
        // The copy writes no file: get has either cached this path or returned null, and set
        // ignores both cases.
        return new FileByteArray(path, get());
    }

    @Override
    public String toString() {
        return path.toString();
    }

    public Image getAsImage() {
        // With no bytes to read, there is no image and this returns null.
        if (!cachedObjImages.containsKey(path) && get() != null)
            cachedObjImages.put(path, new Image(new ByteArrayInputStream(get())));

        return cachedObjImages.get(path);
    }
}
