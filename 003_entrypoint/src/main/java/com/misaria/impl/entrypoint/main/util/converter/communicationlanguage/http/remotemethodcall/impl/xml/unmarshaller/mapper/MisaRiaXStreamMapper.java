/*
 * Resolves every XML element name to the String[] class, whatever the name is.
 */
package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.unmarshaller.mapper;

import com.thoughtworks.xstream.core.ClassLoaderReference;
import com.thoughtworks.xstream.mapper.DefaultMapper;

public class MisaRiaXStreamMapper extends DefaultMapper {
    public MisaRiaXStreamMapper(ClassLoaderReference classLoaderRef) {
        super(classLoaderRef);
    }

    /**
     * The elementName argument is never read, so any tag, the root included, resolves to String[]
     * when XStream asks this mapper for the element's class.
     */
    public Class realClass(String elementName) {
        return String[].class;
    }
}
