/*
 * Writes an object as YAML into memory and returns the text, or null when writing fails.
 */
package com.galdetix.uibuilder;

import com.esotericsoftware.yamlbeans.YamlWriter;

import java.io.CharArrayWriter;

public class YamlUtil {

    public static String toYaml(Object object) {

        try {
            CharArrayWriter charArrayWriter = new CharArrayWriter();
            YamlWriter writer = new YamlWriter(charArrayWriter);
            writer.write(object);
            // Closing flushes the writer, so the buffer is read after it.
            writer.close();

            return new String(charArrayWriter.toCharArray());
        } catch (Exception e) {
            return null;
        }
    }
}
