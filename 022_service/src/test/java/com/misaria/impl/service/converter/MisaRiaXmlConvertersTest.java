/*
 * Tests the XStream reader with a primitive type, an interface type and a type that does not
 * match. Also writes a String with the default writer, checks that the text parses as one
 * well-formed XML document, then reads it back with the default reader.
 */
package com.misaria.impl.service.converter;

import com.misaria.impl.service.converter.defaults.impl.xml.MisaRiaDefaultObjectToXMLConverterImpl;
import com.misaria.impl.service.converter.defaults.impl.xml.MisaRiaDefaultXMLToObjectConverterImpl;
import com.misaria.impl.service.converter.exception.MisaRiaStringToObjectConverterException;
import com.misaria.impl.service.converter.xstream.impl.xml.MisaRiaXStreamXMLToObjectConverterImpl;
import com.thoughtworks.xstream.XStream;
import org.junit.jupiter.api.Test;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The XML converters behind the service sequences: parameters read for a method's declared types,
 * and a result written as a whole document.
 */
class MisaRiaXmlConvertersTest {

    @Test
    void xStreamParametersOfAPrimitiveOrAnInterfaceTypeAreAcceptedAndOthersRefused() throws Exception {
        MisaRiaXStreamXMLToObjectConverterImpl converter = new MisaRiaXStreamXMLToObjectConverterImpl(new XStream());

        // XStream's int alias gives an Integer 5, which equals the autoboxed 5.
        assertEquals(5, converter.toObject("<int>5</int>", int.class));
        // The list and string aliases build a list, and List.equals compares elements only, so it
        // matches List.of("a").
        assertEquals(List.of("a"), converter.toObject("<list><string>a</string></list>", List.class));
        // The XML holds a string while int is asked for, so the converter throws its own checked
        // exception instead of returning the String.
        assertThrows(MisaRiaStringToObjectConverterException.class, () -> converter.toObject("<string>a</string>", int.class));
    }

    @Test
    void anObjectIsWrittenAsAWholeDocumentAndReadBack() throws Exception {
        String xml = new MisaRiaDefaultObjectToXMLConverterImpl().toString("hello");

        // parse throws if the text is not one well-formed document, so a bare fragment would fail
        // at this line.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("hello", new MisaRiaDefaultXMLToObjectConverterImpl().toObject(xml, String.class));
    }
}
