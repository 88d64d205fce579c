/*
 * Serializable answer to a request: a result object, or an error flag and an exception model when
 * the service failed, plus the monitoring id. The setters are independent, so nothing here keeps
 * the flag, the result and the model consistent. The flag is what tells which of the two to read.
 */
package com.misaria.interfaces.common.to;

import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import java.io.Serializable;

/**
 * The answer to a MisaRiaInputParameter: the result object, or the exception model when the service failed.
 */
public class MisaRiaOutputParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Must be serializable for the answer to serialize, since the Object type does not enforce it.
     */
    private Object resultObject;
    /**
     * False by default, so an answer counts as a success unless this is set.
     */
    private boolean executedServiceError;
    private MisaRiaExceptionModel misaRiaExceptionModel;
    private String monitoringId;

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    public boolean isExecutedServiceError() {
        return executedServiceError;
    }

    public void setExecutedServiceError(boolean executedServiceError) {
        this.executedServiceError = executedServiceError;
    }

    public MisaRiaExceptionModel getMisaRiaExceptionModel() {
        return misaRiaExceptionModel;
    }

    public void setMisaRiaExceptionModel(MisaRiaExceptionModel misaRiaExceptionModel) {
        this.misaRiaExceptionModel = misaRiaExceptionModel;
    }

    public String getMonitoringId() {
        return monitoringId;
    }

    public void setMonitoringId(String monitoringId) {
        this.monitoringId = monitoringId;
    }

}
