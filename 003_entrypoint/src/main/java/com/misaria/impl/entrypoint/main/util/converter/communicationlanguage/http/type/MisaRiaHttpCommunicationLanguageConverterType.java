/*
 * Lists the four HTTP converter kinds: XML or JSON, each for method calls or object actions.
 */
package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.type;

public enum MisaRiaHttpCommunicationLanguageConverterType {
    XML_REMOTE_METHOD_CALL,
    XML_REMOTE_OBJECT_ACTION,
    JSON_REMOTE_METHOD_CALL,
    JSON_REMOTE_OBJECT_ACTION
}
