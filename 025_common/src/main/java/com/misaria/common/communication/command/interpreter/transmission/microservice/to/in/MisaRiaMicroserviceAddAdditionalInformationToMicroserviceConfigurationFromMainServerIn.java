/*
 * Keyed bag of settings: addObjectToMap stores a value under an additional-information key,
 * getObjectFromMap reads it back, and the whole HashMap travels inside the serialized object.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import com.misaria.common.enums.additional.MisaRiaAdditionalInformationKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * In object of ADD_ADDTIONAL_INFORMATION_TO_MICROSERVICE_CONFIGURATION_FROM_MAIN_SERVER: the
 * settings the main server adds to a native microservice's configuration, by key.
 */
public class MisaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Created empty along with the object, so the map is never null; its keys are enum constants.
     */
    private Map<MisaRiaAdditionalInformationKey, Object> additionalInformationMap = new HashMap<>();

    /**
     * Putting the same key twice keeps only the last value; HashMap also accepts a null key or
     * value.
     */
    public void addObjectToMap(MisaRiaAdditionalInformationKey misaRiaAdditionalInformationKey, Object object) {
        additionalInformationMap.put(misaRiaAdditionalInformationKey, object);
    }

    /**
     * Returns null both for a missing key and for a key stored with null.
     */
    public Object getObjectFromMap(MisaRiaAdditionalInformationKey misaRiaAdditionalInformationKey) {
        return additionalInformationMap.get(misaRiaAdditionalInformationKey);
    }

    /**
     * Returns the live map, not a copy, so changes made through it show up in this object.
     */
    public Map<MisaRiaAdditionalInformationKey, Object> getAdditionalInformationMap() {
        return additionalInformationMap;
    }

    @Override
    public String toString() {
        return "MisaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn{additionalInformationMap="
                + additionalInformationMap + "}";
    }
}
