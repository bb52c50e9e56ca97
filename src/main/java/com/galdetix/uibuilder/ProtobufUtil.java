/*
 * Converts a domain project into its protocol-buffer form, and also writes and reads projects as
 * protostuff byte graphs. convertToNew makes two passes over the pages: the first registers a
 * named builder for each page in the shared static map, and the second fills each builder with its
 * image path and components, linking each component to the builder of the page it refers to. The
 * static map is cleared at the start of each conversion, so calls must not overlap. serialize and
 * deserialize use the same runtime schema for Project.
 */
package com.galdetix.uibuilder;

import com.galdetix.uibuilder.domain.Component;
import com.galdetix.uibuilder.domain.Page;
import com.galdetix.uibuilder.domain.Project;
import com.galdetix.uibuilder.proto.CatProto;

import io.protostuff.GraphIOUtil;
import io.protostuff.LinkedBuffer;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProtobufUtil {

    /**
     * Keyed by the domain Page, so lookups rely on Page's equals and hashCode; it holds only the
     * pages of the project being converted.
     */
    private static Map<Page, CatProto.Page.Builder> pageBuilders = new HashMap<>();

    public static CatProto.Project convertToNew(Project project) {

        pageBuilders.clear();
        CatProto.Project.Builder projectBuilder = CatProto.Project.newBuilder();

        // Every page builder is created, with its name, before any is filled, so a component can
        // reference a page later in the list.
        for (Page page : project.getPages()) {
            pageBuilders.put(page, CatProto.Page.newBuilder().setName(page.getName()));
        }

        for (Page page : project.getPages()) {

            CatProto.Page.Builder pageBuilder = pageBuilders.get(page);

            pageBuilder.setName(page.getName());

            if (page.getPageImageAsFileByteArray() != null) {
                pageBuilder.setPageImage(
                        CatProto.FileByteArray.newBuilder().setPath(page.getPageImageAsFileByteArray().getPath())
                );
            }

            for (Component component : page.getComponents()) {
                CatProto.FileByteArray.Builder image = null;
                CatProto.FileByteArray.Builder pressedImage = null;
                CatProto.Page.Builder usedPage = null;

                // A component's target page is linked only if that page belongs to this project;
                // otherwise no page is set.
                if (pageBuilders.containsKey(component.getPage())) {
                    usedPage = pageBuilders.get(component.getPage());
                }

                if (component.getImage().length != -1) {
                    image = CatProto.FileByteArray.newBuilder().setPath(component.getImagesAsFileByteArray().getPath());
                }

                if (component.getPressedImage().length != -1) {
                    pressedImage = CatProto.FileByteArray.newBuilder().setPath(component.getPressedImagesAsFileByteArray().getPath());
                }

                CatProto.Component.Builder componentBuilder = CatProto.Component.newBuilder();

                if (component.getId() != null)
                    componentBuilder.setId(component.getId());

                if (image != null)
                    componentBuilder.setImage(image);

                if (component.getName() != null)
                    componentBuilder.setName(component.getName());

                // mergePage copies a built snapshot of the target page, so components added to
                // that page later are not in the copy; a page that is linked before it is filled
                // carries only its name.
                if (usedPage != null)
                    componentBuilder.mergePage(usedPage.build());

                if (pressedImage != null)
                    componentBuilder.setPressedImage(pressedImage);

                if (component.getType() != null)
                    componentBuilder.setType(component.getType());

                componentBuilder.setX(component.getX());
                componentBuilder.setY(component.getY());

                pageBuilder.addComponents(componentBuilder);

            }
            projectBuilder.addPages(pageBuilder);
        }
        return projectBuilder.build();

    }

    public static byte[] serialize(Project project) {

        Schema<Project> schema = RuntimeSchema.getSchema(Project.class);
        // GraphIOUtil keeps object references, so an object reached from several places is written
        // once; the 256-byte buffer is only the starting chunk.
        return GraphIOUtil.toByteArray(project, schema, LinkedBuffer.allocate(256));

    }

    /**
     * Reads back what serialize writes, with the same runtime schema. Returns null when the bytes
     * are not a valid project.
     */
    public Project deserialize(byte[] bytes) {

        try {
            Schema<Project> schema = RuntimeSchema.getSchema(Project.class);
            Project project = schema.newMessage();
            // mergeFrom fills, in place, the fresh message that the schema created.
            GraphIOUtil.mergeFrom(new ByteArrayInputStream(bytes), project, schema);
            return project;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

    private Project convertToOld(CatProto.Project project) {
        return null;
    }

}
