/*
 * Turns a JSON array body into a String array that holds each element's own JSON text, so nested
 * values stay unparsed for later steps.
 */
package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.json.unmarshaller.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.unmarshaller.MisaRiaRemoteMethodCallParamArrayUnmarshaller;

import java.io.IOException;

/**
 * Implementation of Jackson unmarshaller for {@link String[]} using {@link JsonNode} tree.
 */
public class MisaRiaRemoteMethodCallParamArrayJsonJacksonUnmarshallerImpl
    implements MisaRiaRemoteMethodCallParamArrayUnmarshaller {
  @Override
  public String[] unmarshall(String bodyAsString) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    JsonNode rootNode = mapper.readTree(bodyAsString);
    // A body whose root is an object or a scalar is rejected. The base converter wraps this
    // IOException.
    if (!rootNode.isArray()) {
      throw new IOException("When using remote method onSuccess array of params should be sent as data.");
    }

    String[] paramArray = new String[rootNode.size()];
    for (int i = 0; i < rootNode.size(); i++) {
      // toString keeps JSON syntax: [1,"a",{"x":2}] yields 1, then "a" with its quotes, then
      // {"x":2}.
      paramArray[i] = rootNode.get(i).toString();
    }

    return paramArray;
  }
}
