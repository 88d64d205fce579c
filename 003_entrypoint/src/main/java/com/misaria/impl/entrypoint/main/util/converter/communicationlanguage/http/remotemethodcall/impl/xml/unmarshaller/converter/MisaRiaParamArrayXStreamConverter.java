package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.unmarshaller.converter;

import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.unmarshaller.reader.MisaRiaXppReader;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;

/**
 * Converter for {@link String[]} xstream library
 */
public class MisaRiaParamArrayXStreamConverter implements Converter {
  /**
   * Node name that is considered as top level node (exclusively).
   */
  private String topLevelNodeName;
  /**
   * XML data as string.
   */
  private String xmlAsString;

  /**
   * Constructor.
   *
   * @param topLevelNodeName top level node name
   * @param xmlAsString xml data as string
   */
  public MisaRiaParamArrayXStreamConverter(String topLevelNodeName, String xmlAsString) {
    this.topLevelNodeName = topLevelNodeName;
    this.xmlAsString = xmlAsString;
  }

  @Override
  public void marshal(Object o, HierarchicalStreamWriter hierarchicalStreamWriter, MarshallingContext marshallingContext) {}

  @Override
  public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext) {
    // The error is returned, not thrown, so it reaches the unmarshaller without XStream wrapping
    // it. The unmarshaller checks the result type and rethrows it.
    if (!hierarchicalStreamReader.getNodeName().equals(topLevelNodeName)) {
      return new IOException("When using remote method onSuccess array of params should be sent as data and top level node must be <" + topLevelNodeName + ">.");
    }

    // This cast holds only when the reader comes from MisaRiaXppDriver. The parser supplies the
    // line and column positions used to slice the original text.
    MisaRiaXppReader misaRiaXppReader = (MisaRiaXppReader) hierarchicalStreamReader.underlyingReader();

    XmlPullParser parser = misaRiaXppReader.getParser();
    List<String> result = new ArrayList<String>();

    int startLine;
    int startColumn;
    int endLine;
    int endColumn;
    while (true) {
      // The parser's column is 1-based and names the next character to read, so minus one is its
      // 0-based index in the line.
      startLine = parser.getLineNumber();
      startColumn = parser.getColumnNumber() - 1;
      // moveDown followed by moveUp skips one whole child element. The parser positions before and
      // after that skip bound the child's text, which is cut from xmlAsString.
      if (hierarchicalStreamReader.hasMoreChildren()) {
        hierarchicalStreamReader.moveDown();
        hierarchicalStreamReader.moveUp();
        endLine = parser.getLineNumber();
        endColumn = parser.getColumnNumber() - 1;
        result.add(substring(startLine, startColumn, endLine, endColumn));
      } else {
        break;
      }
    }

    return result.toArray(new String[result.size()]);
  }

  private String substring(int startLineNumber, int startColumnNumber, int endLineNumber, int endColumnNumber) {
    StringBuilder result = new StringBuilder();

    Scanner scanner = new Scanner(xmlAsString);
    String line;
    int lineNumber = 0;
    while (scanner.hasNextLine()) {
      // Scanner drops line breaks, so one is added back. This keeps text that spans several lines
      // intact.
      line = scanner.nextLine() + "\n";
      ++lineNumber;
      if (startLineNumber == lineNumber && startLineNumber == endLineNumber) {
        result.append(line.substring(startColumnNumber, endColumnNumber));
        break;
      } else if (startLineNumber == lineNumber) {
        result.append(line.substring(startColumnNumber));
      } else if (endLineNumber == lineNumber) {
        result.append(line.substring(0, endColumnNumber));
        break;
      } else if (startLineNumber < lineNumber && lineNumber < endLineNumber) {
        result.append(line);
      }
    }

    // The start position can fall before the child's opening tag, for example on whitespace.
    // Trimming to the first '<' and the last '>' keeps only the element's markup, so "
    // <p>1</p>\n" becomes "<p>1</p>".
    int firstCharacter = 0;
    while (result.charAt(firstCharacter) != '<') {
      ++firstCharacter;
    }

    int lastCharacter = result.length() - 1;
    while (result.charAt(lastCharacter) != '>') {
      --lastCharacter;
    }

    return result.substring(firstCharacter, lastCharacter + 1);
  }

  @Override
  public boolean canConvert(Class aClass) {
    return String[].class.equals(aClass);
  }
}
