/*
 * Maps project objects to and from XML with XStream, using short element aliases so both
 * directions name Component, FileByteArray, Page and Project the same way.
 */
package com.galdetix.uibuilder;

import com.galdetix.uibuilder.domain.Component;
import com.galdetix.uibuilder.domain.FileByteArray;
import com.galdetix.uibuilder.domain.Project;
import com.galdetix.uibuilder.domain2.Page;
import com.thoughtworks.xstream.XStream;

public class XmlUtil {

    public static Object XmlToObject(String xml, Class clazz) {

        XStream xstream = new XStream();
        XStream.setupDefaultSecurity(xstream);
        // Reading accepts only types under the two domain packages; Page here is the domain2
        // class, so a Page element reads into that type.
        xstream.allowTypesByWildcard(new String[]{
                "com.galdetix.uibuilder.domain.**",
                "com.galdetix.uibuilder.domain2.**"
        });
        xstream.alias("Component", Component.class);
        xstream.alias("FileByteArray", FileByteArray.class);
        xstream.alias("Page", Page.class);
        xstream.alias("Project", Project.class);


        return xstream.fromXML(xml);
    }

    public static String ObjectToXml(Object object, Class clazz) {
        XStream xstream = new XStream();
        xstream.alias("Component", Component.class);
        xstream.alias("FileByteArray", FileByteArray.class);
        xstream.alias("Page", Page.class);
        xstream.alias("Project", Project.class);

        return xstream.toXML(object);
    }
}
