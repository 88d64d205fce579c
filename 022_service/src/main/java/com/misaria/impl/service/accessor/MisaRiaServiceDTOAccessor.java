/*
 * Copies the object map and creation time string out of a MisaRiaServiceDTO's private fields into
 * this holder's public fields using reflection, so callers can read them through plain getters.
 * The getters return null until accessToPrivateField has run, and the setters change only this
 * holder, not the DTO.
 */
package com.misaria.impl.service.accessor;

import com.misaria.interfaces.common.to.MisaRiaServiceDTO;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.lang.reflect.Field;
import java.util.Map;

@Deprecated
public class MisaRiaServiceDTOAccessor {

     public Map<String , Object> objectMap;

     public String createdDTOTime;

     /**
      * Transient, so the logger is left out if this holder is serialized; it is looked up from the
      * system container when the instance is built.
      */
     private transient MisaRiaLogger logger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

     /**
      * Reads MisaRiaServiceDTO's private fields by their exact names, so renaming either field
      * breaks this. Every failure is only logged, never rethrown.
      */
     public void accessToPrivateField(MisaRiaServiceDTO service) {
         try {
             /**
              * objectMap
              */
             Field privateField =MisaRiaServiceDTO.class.getDeclaredField("objectMap");
             // Needed because the field is private; without it get throws IllegalAccessException,
             // which the catch below only logs.
             privateField.setAccessible(true);
             objectMap =  (Map<String , Object>)privateField.get(service);

             /**
              * createdDTOTime
              */
             privateField =MisaRiaServiceDTO.class.getDeclaredField("createdDTOTime");
             privateField.setAccessible(true);
             createdDTOTime = (String)privateField.get(service);
         } catch (Throwable t) {
             // If the second lookup fails, objectMap already holds the new value while
             // createdDTOTime keeps its old one.
             logger.error("an error occurred during access to private field in:"+service+" caused by:",t);
         }
     }

    public Map<String, Object> getObjectMap() {
        return objectMap;
    }

    public void setObjectMap(Map<String, Object> objectMap) {
        this.objectMap = objectMap;
    }

    public String getCreatedDTOTime() {
        return createdDTOTime;
    }

    public void setCreatedDTOTime(String createdDTOTime) {
        this.createdDTOTime = createdDTOTime;
    }
}
