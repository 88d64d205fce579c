/*
 * JSON variant of the remote object action converter, inheriting the whole-body-as-one-parameter
 * handling unchanged from the base class.
 */
package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remoteobjectaction.impl.json;

import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remoteobjectaction.impl.base.MisaRiaBaseRemoteObjectActionHttpCommunicationLanguageConverterImpl;

public class MisaRiaJsonRemoteObjectActionHttpCommunicationLanguageConverterImpl extends MisaRiaBaseRemoteObjectActionHttpCommunicationLanguageConverterImpl {
}
