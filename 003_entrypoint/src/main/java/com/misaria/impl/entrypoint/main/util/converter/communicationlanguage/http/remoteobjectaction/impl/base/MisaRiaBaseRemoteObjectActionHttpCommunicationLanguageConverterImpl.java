/*
 * Reads parameters for remote object actions over HTTP. The body is not parsed: the whole body
 * string becomes the single parameter.
 */
package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remoteobjectaction.impl.base;

import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.base.MisaRiaBaseHttpCommunicationLanguageConverterImpl;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;

public abstract class MisaRiaBaseRemoteObjectActionHttpCommunicationLanguageConverterImpl extends MisaRiaBaseHttpCommunicationLanguageConverterImpl {
    @Override
    protected void setParametersFromBody(MisaRiaInputParameter misaRiaInputParameter, String httpEntityBodyAsString) {
        // A null or empty body gives an empty array, not null, so callers can always check the
        // array's length. For example, a body of {"id":5} gives an array of length 1 holding that
        // exact text.
        if (httpEntityBodyAsString != null && !httpEntityBodyAsString.isEmpty()) {
            misaRiaInputParameter.setParamArray(new String[]{httpEntityBodyAsString});
        } else {
            misaRiaInputParameter.setParamArray(new String[0]);
        }
    }
}
