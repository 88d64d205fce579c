/*
 * Converts manager-side objects into their common counterparts by copying field by field, and
 * turns nested maps, lists and sets of arbitrary objects into strings or string maps. The copy
 * methods write into destination objects or maps that the caller supplies. Map copies build a new
 * destination value for each source entry and put it under the same key. Enum-like values are
 * carried across by matching their toString text, or for microservice types the configuration file
 * name; the first match wins, and no match leaves null. The convert methods call each other
 * recursively, ending in convertObjectToString for every leaf. The class holds no state, so its
 * static methods can be called in any order.
 */
package com.misaria.impl.util.rewrite;

import com.misaria.common.balancer.configuration.MisaRiaCommonBalancerConnectionToServerConfiguration;
import com.misaria.common.enums.eventlog.MisaRiaCommonEventLogType;
import com.misaria.common.eventlog.entry.MisaRiaCommonEventLogEntry;
import com.misaria.common.microservice.information.MisaRiaCommonMicroserviceStateDetail;
import com.misaria.common.microservice.information.state.MisaRiaCommonMicroserviceState;
import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;
import com.misaria.common.microservice.jvm.MisaRiaCommonJVMProcessConfiguration;
import com.misaria.common.microservice.operation.MisaRiaCommonOperationOnMicroserviceSummary;
import com.misaria.common.microservice.operation.detail.MisaRiaCommonOperationOnMicroserviceStatusDetail;
import com.misaria.common.microservice.runtime.MisaRiaCommonOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.common.technical.operation.MisaRiaCommonOperationOnTechnicalSummary;
import com.misaria.common.technical.operation.detail.MisaRiaCommonOperationOnTechnicalStatusDetail;
import com.misaria.common.technical.runtime.MisaRiaCommonOSProcessAsTechnicalRuntimeDetail;
import com.misaria.impl.util.exception.MisaRiaUtilException;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.manager.eventlog.entry.MisaRiaEventLogEntry;
import com.misaria.interfaces.manager.eventlog.type.MisaRiaEventLogType;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.MisaRiaMicroserviceStateDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.state.MisaRiaMicroserviceState;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.type.MisaRiaMicroserviceType;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.MisaRiaOperationOnMicroserviceSummary;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.detail.MisaRiaOperationOnMicroserviceStatusDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.manager.technicalprocess.technical.operation.MisaRiaOperationOnTechnicalSummary;
import com.misaria.interfaces.manager.technicalprocess.technical.operation.detail.MisaRiaOperationOnTechnicalStatusDetail;
import com.misaria.interfaces.manager.technicalprocess.technical.runtime.MisaRiaOSProcessAsTechnicalRuntimeDetail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * It rewrites manager information to microservice information (eq. rewriting MisaRiaOperationOnProcessSummary to microservice MisaRiaCommonOperationOnMicroserviceSummary)
 *
 */
public class MisaRiaRewriteUtil {

    /**
     * only private constructor
     */
    private MisaRiaRewriteUtil(){
    }

    /**
     * It rewrites MisaRiaOperationOnProcessSummary to MisaRiaCommonOperationOnMicroserviceSummary (managed to microservice information)
     *
     * @param misaRiaOperationOnProcessSummary MisaRiaOperationOnProcessSummary
     * @param misaRiaCommonOperationOnMicroserviceSummary MisaRiaCommonOperationOnMicroserviceSummary
     * @throws MisaRiaUtilException MisaRiaUtilException object
     */
    @SuppressWarnings("unused")
    public static void copyOperationOnMicroserviceSummary(final MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary, final MisaRiaCommonOperationOnMicroserviceSummary misaRiaCommonOperationOnMicroserviceSummary) throws MisaRiaUtilException {
        // The try block covers the whole copy, so any runtime exception from the getters or
        // setters below comes out as MisaRiaUtilException.
        try{
            // If either argument is null the method returns quietly and the destination is left
            // untouched; no exception is raised.
            if((misaRiaOperationOnProcessSummary == null) || (misaRiaCommonOperationOnMicroserviceSummary == null)){
                return;
            }            
            // Each scalar field is copied only when the source value is non-null, so a null in the
            // source keeps whatever the destination already held rather than clearing it.
            if(misaRiaOperationOnProcessSummary.getThrowableAsString() != null){
                misaRiaCommonOperationOnMicroserviceSummary.setThrowableAsString(misaRiaOperationOnProcessSummary.getThrowableAsString());
            }
            if(misaRiaOperationOnProcessSummary.getEmpty() != null){
                misaRiaCommonOperationOnMicroserviceSummary.setEmpty(misaRiaOperationOnProcessSummary.getEmpty());
            }
            if(misaRiaOperationOnProcessSummary.getError() != null){
                misaRiaCommonOperationOnMicroserviceSummary.setError(misaRiaOperationOnProcessSummary.getError());
            }
            if(misaRiaOperationOnProcessSummary.getEmptyReason() != null){
                misaRiaCommonOperationOnMicroserviceSummary.setEmptyReason(misaRiaOperationOnProcessSummary.getEmptyReason());
            }            
            // A null detail list leaves the destination's list alone. A non-null list, even an
            // empty one, replaces the destination's list wholesale with freshly built common
            // details.
            if(misaRiaOperationOnProcessSummary.getMisaRiaOperationOnProcessStatusDetailsList() != null){
                final List<MisaRiaOperationOnMicroserviceStatusDetail> misaRiaOperationOnProcessStatusDetailList = misaRiaOperationOnProcessSummary.getMisaRiaOperationOnProcessStatusDetailsList();
                // An ArrayList filled in iteration order, so the common details keep the source
                // order one for one. For example, three source details give three common details
                // in the same positions.
                final List<MisaRiaCommonOperationOnMicroserviceStatusDetail> misaRiaCommonOperationOnMicroserviceStatusDetailList = new ArrayList<MisaRiaCommonOperationOnMicroserviceStatusDetail>();
                for(MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnProcessStatusDetail : misaRiaOperationOnProcessStatusDetailList){
                    final MisaRiaCommonOperationOnMicroserviceStatusDetail misaRiaCommonOperationOnMicroserviceStatusDetail = new MisaRiaCommonOperationOnMicroserviceStatusDetail();
                    // A null element in the source list throws NullPointerException here, which
                    // the catch below turns into MisaRiaUtilException.
                    misaRiaCommonOperationOnMicroserviceStatusDetail.setExecutedCorrectly(misaRiaOperationOnProcessStatusDetail.getExecutedCorrectly());
                    // The four detail fields are copied without null checks, unlike the
                    // summary-level fields above, so nulls pass straight through into the new
                    // detail.
                    misaRiaCommonOperationOnMicroserviceStatusDetail.setThrowableAsString(misaRiaOperationOnProcessStatusDetail.getThrowableAsString());
                    misaRiaCommonOperationOnMicroserviceStatusDetail.setErrorMessage(misaRiaOperationOnProcessStatusDetail.getErrorMessage());
                    misaRiaCommonOperationOnMicroserviceStatusDetail.setName(misaRiaOperationOnProcessStatusDetail.getName());
                    misaRiaCommonOperationOnMicroserviceStatusDetailList.add(misaRiaCommonOperationOnMicroserviceStatusDetail);
                }
                // The destination gets the new list, built from new detail objects. Later changes
                // to the source list or its details therefore do not show up in the destination.
                misaRiaCommonOperationOnMicroserviceSummary.setMisaRiaOperationOnProcessStatusDetailsList(misaRiaCommonOperationOnMicroserviceStatusDetailList);
            }
        }catch(Exception e){
            // Any runtime failure while copying reaches the caller as MisaRiaUtilException, with
            // the original as its cause.
            throw new MisaRiaUtilException("an error occurred during rewriting MisaRiaOperationOnMicroserviceSummary to MisaRiaCommonOperationOnMicroserviceSummary caused by:", e);
        }
    }

    /**
     * It rewrites map of MisaRiaProcessInformationDetail to map of MisaRiaCommonMicroserviceInformationDetail (manager to microservice)
     *
     * @param misaRiaProcessInformationDetailMap Map of MisaRiaProcessInformationDetail
     * @param misaRiaCommonMicroserviceInformationDetailMap Map of MisaRiaCommonMicroserviceInformationDetail
     */
    public static void copyProcessInformationDetailMap(final Map<String, MisaRiaMicroserviceStateDetail> misaRiaProcessInformationDetailMap, final Map<String, MisaRiaCommonMicroserviceStateDetail> misaRiaCommonMicroserviceInformationDetailMap){
        // If either map is null the method returns without copying anything.
        if((misaRiaProcessInformationDetailMap == null) || (misaRiaCommonMicroserviceInformationDetailMap == null)){
            return;
        }
        // Each source entry becomes a new common detail put under the same key. An existing
        // destination entry with that key is overwritten, and destination keys missing from the
        // source are kept.
        final Set<Map.Entry<String, MisaRiaMicroserviceStateDetail>> misaRiaProcessStatusMapEntrySet = misaRiaProcessInformationDetailMap.entrySet();
        for(Map.Entry<String, MisaRiaMicroserviceStateDetail> entry : misaRiaProcessStatusMapEntrySet){
            String key = entry.getKey();
            // Values are not null-checked, so a null detail throws NullPointerException. This
            // method does not wrap that exception in MisaRiaUtilException.
            final MisaRiaMicroserviceStateDetail misaRiaProcessInformationDetail = entry.getValue();
            final MisaRiaCommonMicroserviceStateDetail misaRiaCommonMicroserviceStateDetail = new MisaRiaCommonMicroserviceStateDetail();
            // The five plain fields are passed from getter to setter as they are, with no null
            // checks.
            misaRiaCommonMicroserviceStateDetail.setCreatedDateTime(misaRiaProcessInformationDetail.getCreatedDateTime());
            misaRiaCommonMicroserviceStateDetail.setDistributedDateTime(misaRiaProcessInformationDetail.getDistributedDateTime());
            misaRiaCommonMicroserviceStateDetail.setUpdatedDateTime(misaRiaProcessInformationDetail.getUpdatedDateTime());
            misaRiaCommonMicroserviceStateDetail.setMd5(misaRiaProcessInformationDetail.getMd5());
            misaRiaCommonMicroserviceStateDetail.setReadyToStartAfterDistributionProcess(misaRiaProcessInformationDetail.getReadyToStartAfterDistributionProcess());
            // The current state is carried across by name: the first common state whose toString
            // equals the source state's toString is chosen. The source state must be non-null,
            // because its toString is called without a check.
            final MisaRiaMicroserviceState currentMisaRiaProcessState = misaRiaProcessInformationDetail.getCurrentMisaRiaProcessState();
            // Stays null when no common state has matching text, and the detail is then stored
            // with a null current state.
            MisaRiaCommonMicroserviceState returnCurrentMisaRiaProcessStateType = null;
            for(MisaRiaCommonMicroserviceState misaRiaCommonMicroserviceState : MisaRiaCommonMicroserviceState.values()){
                if(misaRiaCommonMicroserviceState.toString().equals(currentMisaRiaProcessState.toString())){
                    returnCurrentMisaRiaProcessStateType = misaRiaCommonMicroserviceState;
                    break;
                }
            }
            misaRiaCommonMicroserviceStateDetail.setCurrentMisaRiaProcessState(returnCurrentMisaRiaProcessStateType);
            final MisaRiaMicroserviceType misaRiaProcessType = misaRiaProcessInformationDetail.getMisaRiaProcessType();
            MisaRiaCommonMicroserviceType returnMisaRiaCommonMicroserviceType = null;
            // The type is matched on getConfigurationFileName, not on enum name. A null source
            // type, or a file name that no common type shares, leaves the type null. For example,
            // a source type whose file name equals a common type's file name picks that common
            // type, and the loop stops at the first such type.
            if((misaRiaProcessType != null) && (MisaRiaCommonMicroserviceType.values() != null)){
                for(MisaRiaCommonMicroserviceType misaRiaCommonMicroserviceType : MisaRiaCommonMicroserviceType.values()){
                    if(misaRiaCommonMicroserviceType.getConfigurationFileName().equals(misaRiaProcessType.getConfigurationFileName())){
                        returnMisaRiaCommonMicroserviceType = misaRiaCommonMicroserviceType;
                        break;
                    }
                }
            }
            misaRiaCommonMicroserviceStateDetail.setMisaRiaCommonMicroserviceType(returnMisaRiaCommonMicroserviceType);
            // The previous state is converted the same way as the current state, and it too must
            // be non-null because toString is called on it without a check.
            final MisaRiaMicroserviceState previousMisaRiaProcessState = misaRiaProcessInformationDetail.getPreviousMisaRiaProcessState();
            MisaRiaCommonMicroserviceState returnPreviousMisaRiaProcessStateType = null;
            for(MisaRiaCommonMicroserviceState misaRiaCommonMicroserviceState : MisaRiaCommonMicroserviceState.values()){
                if(misaRiaCommonMicroserviceState.toString().equals(previousMisaRiaProcessState.toString())){
                    returnPreviousMisaRiaProcessStateType = misaRiaCommonMicroserviceState;
                    break;
                }
            }
            misaRiaCommonMicroserviceStateDetail.setPreviousMisaRiaCommonMicroserviceState(returnPreviousMisaRiaProcessStateType);
            // The entry goes in only after all fields and mapped values are set, so the
            // destination never holds a half-filled detail.
            misaRiaCommonMicroserviceInformationDetailMap.put(key, misaRiaCommonMicroserviceStateDetail);
        }
    }

    /**
     * It copies map of MisaRiaBalancerConnectionToServerConfiguration objects to MisaRiaCommonBalancerConnectionToServerConfiguration objects map
     *
     * @param sourceMap source map
     * @param destinationMap destination map
     */
    public static void copyLoadBalancerToServerConnectionDetailMap(final Map<String, LinkedList<MisaRiaBalancerConnectionToServerConfiguration>> sourceMap, final Map<String, LinkedList<MisaRiaCommonBalancerConnectionToServerConfiguration>> destinationMap){
        // If either map is null the method returns without copying anything.
        if((sourceMap == null) || (destinationMap == null)){
            return;
        }
        for(Map.Entry<String, LinkedList<MisaRiaBalancerConnectionToServerConfiguration>> entry : sourceMap.entrySet()){
            String microserviceName = entry.getKey();
            LinkedList<MisaRiaBalancerConnectionToServerConfiguration> sourceList = entry.getValue();
            // A key with a null list is skipped completely. Nothing is put for it, so any value
            // the destination already has under that key stays.
            if(sourceList == null){
                continue;
            }
            // A new LinkedList for each key. addLast keeps the source order, and an empty source
            // list still puts an empty list under the key.
            LinkedList<MisaRiaCommonBalancerConnectionToServerConfiguration> destinationList = new LinkedList<MisaRiaCommonBalancerConnectionToServerConfiguration>();
            for(MisaRiaBalancerConnectionToServerConfiguration misaRiaBalancerConnectionToServerConfiguration : sourceList){
                // Source elements are not null-checked, so a null element throws
                // NullPointerException, which reaches the caller unwrapped.
                MisaRiaCommonBalancerConnectionToServerConfiguration misaRiaCommonBalancerConnectionToServerConfiguration = new MisaRiaCommonBalancerConnectionToServerConfiguration();
                // Address, the four ports, both timeouts and the check script are copied as they
                // are. The boolean socket options and buffer, linger and traffic-class values then
                // follow through their is- and get-accessors.
                misaRiaCommonBalancerConnectionToServerConfiguration.setAddress(misaRiaBalancerConnectionToServerConfiguration.getAddress());
                misaRiaCommonBalancerConnectionToServerConfiguration.setJlrmcPort(misaRiaBalancerConnectionToServerConfiguration.getJlrmcPort());
                misaRiaCommonBalancerConnectionToServerConfiguration.setQueuePort(misaRiaBalancerConnectionToServerConfiguration.getQueuePort());
                misaRiaCommonBalancerConnectionToServerConfiguration.setTransmissionPort(misaRiaBalancerConnectionToServerConfiguration.getTransmissionPort());
                misaRiaCommonBalancerConnectionToServerConfiguration.setInformationPort(misaRiaBalancerConnectionToServerConfiguration.getInformationPort());
                misaRiaCommonBalancerConnectionToServerConfiguration.setConnectionTimeoutInMilliseconds(misaRiaBalancerConnectionToServerConfiguration.getConnectionTimeoutInMilliseconds());
                misaRiaCommonBalancerConnectionToServerConfiguration.setReadTimeoutInMilliseconds(misaRiaBalancerConnectionToServerConfiguration.getReadTimeoutInMilliseconds());
                misaRiaCommonBalancerConnectionToServerConfiguration.setCheckAvailableScript(misaRiaBalancerConnectionToServerConfiguration.getCheckAvailableScript());
                misaRiaCommonBalancerConnectionToServerConfiguration.setKeepAlive(misaRiaBalancerConnectionToServerConfiguration.isKeepAlive());
                misaRiaCommonBalancerConnectionToServerConfiguration.setOOBInline(misaRiaBalancerConnectionToServerConfiguration.isOOBInline());
                misaRiaCommonBalancerConnectionToServerConfiguration.setTcpNoDelay(misaRiaBalancerConnectionToServerConfiguration.isTcpNoDelay());
                misaRiaCommonBalancerConnectionToServerConfiguration.setReuseAddress(misaRiaBalancerConnectionToServerConfiguration.isReuseAddress());
                misaRiaCommonBalancerConnectionToServerConfiguration.setSendBufferSize(misaRiaBalancerConnectionToServerConfiguration.getSendBufferSize());
                misaRiaCommonBalancerConnectionToServerConfiguration.setReceiveBufferSize(misaRiaBalancerConnectionToServerConfiguration.getReceiveBufferSize());
                misaRiaCommonBalancerConnectionToServerConfiguration.setSoLinger(misaRiaBalancerConnectionToServerConfiguration.getSoLinger());
                misaRiaCommonBalancerConnectionToServerConfiguration.setTrafficClass(misaRiaBalancerConnectionToServerConfiguration.getTrafficClass());
                destinationList.addLast(misaRiaCommonBalancerConnectionToServerConfiguration);
            }
            // Replaces any list already stored under this key in the destination.
            destinationMap.put(microserviceName, destinationList);
        }
    }
    
    /**
     * It copies MisaRiaOSProcessAsMicroserviceRuntimeDetail object to MisaRiaCommonOSProcessAsMicroserviceRuntimeDetail object
     *
     * @param misaRiaOSProcessAsMicroserviceRuntimeDetail source object
     * @param misaRiaCommonOSProcessAsMicroserviceRuntimeDetail destination object
     */
    public static void copyOSProcessAsMicroserviceRuntimeDetails(final MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail, final MisaRiaCommonOSProcessAsMicroserviceRuntimeDetail misaRiaCommonOSProcessAsMicroserviceRuntimeDetail){
        // If either object is null the method returns without copying anything.
        if((misaRiaOSProcessAsMicroserviceRuntimeDetail == null) || (misaRiaCommonOSProcessAsMicroserviceRuntimeDetail == null)){
            return;
        }        
        // All nine fields are written unconditionally, so the destination's earlier values are
        // always overwritten, whatever the source holds.
        misaRiaCommonOSProcessAsMicroserviceRuntimeDetail.setRunning(misaRiaOSProcessAsMicroserviceRuntimeDetail.isRunning());
        misaRiaCommonOSProcessAsMicroserviceRuntimeDetail.setLocalServerName(misaRiaOSProcessAsMicroserviceRuntimeDetail.getLocalServerName());
        misaRiaCommonOSProcessAsMicroserviceRuntimeDetail.setPrimaryPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.isPrimaryPort());
        misaRiaCommonOSProcessAsMicroserviceRuntimeDetail.setProcessId(misaRiaOSProcessAsMicroserviceRuntimeDetail.getProcessId());
        misaRiaCommonOSProcessAsMicroserviceRuntimeDetail.setQueuePort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getQueuePort());
        misaRiaCommonOSProcessAsMicroserviceRuntimeDetail.setServicePort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort());
        misaRiaCommonOSProcessAsMicroserviceRuntimeDetail.setTransmissionPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort());
        misaRiaCommonOSProcessAsMicroserviceRuntimeDetail.setWaitForProcessDestroyResponseTime(misaRiaOSProcessAsMicroserviceRuntimeDetail.getWaitForProcessDestroyResponseTime());
        misaRiaCommonOSProcessAsMicroserviceRuntimeDetail.setWaitForProcessStartResponseTime(misaRiaOSProcessAsMicroserviceRuntimeDetail.getWaitForProcessStartResponseTime());
    }

    /**
     * It copies map of MisaRiaOSProcessAsTechnicalRuntimeDetail objects to MisaRiaCommonOSProcessAsTechnicalRuntimeDetail objects map
     *
     * @param sourceMap source map
     * @param resultMap destination map
     */
    public static void copyOSProcessAsTechnicalRuntimeDetailMap(final Map<String,MisaRiaOSProcessAsTechnicalRuntimeDetail> sourceMap, final Map<String,MisaRiaCommonOSProcessAsTechnicalRuntimeDetail> resultMap){
        // If either map is null the method returns without copying anything.
        if((sourceMap == null) || (resultMap == null)){
            return;
        }
        for(Map.Entry<String,MisaRiaOSProcessAsTechnicalRuntimeDetail> entry : sourceMap.entrySet()){
            String name = entry.getKey();
            // Values are not null-checked, so a null runtime detail throws NullPointerException at
            // the first getter, and it propagates unwrapped.
            MisaRiaOSProcessAsTechnicalRuntimeDetail misaRiaOSProcessAsTechnicalRuntimeDetail = entry.getValue();
            MisaRiaCommonOSProcessAsTechnicalRuntimeDetail misaRiaCommonOSProcessAsTechnicalRuntimeDetail = new MisaRiaCommonOSProcessAsTechnicalRuntimeDetail();
            misaRiaCommonOSProcessAsTechnicalRuntimeDetail.setProcessId(misaRiaOSProcessAsTechnicalRuntimeDetail.getProcessId());
            misaRiaCommonOSProcessAsTechnicalRuntimeDetail.setRunning(misaRiaOSProcessAsTechnicalRuntimeDetail.getRunning());
            // Only the process id and running flag are carried into the new common detail, which
            // then replaces any entry under the same name.
            resultMap.put(name, misaRiaCommonOSProcessAsTechnicalRuntimeDetail);
        }
    }

    /**
     * It copies MisaRiaJVMProcessConfiguration object to MisaRiaCommonJVMProcessConfiguration object
     *
     * @param misaRiaJVMProcessConfiguration MisaRiaJVMProcessConfiguration object
     * @param misaRiaCommonJVMProcessConfiguration MisaRiaCommonJVMProcessConfiguration object
     */
    public static void copyMisaRiaJVMProcessConfiguration(final MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration, final MisaRiaCommonJVMProcessConfiguration misaRiaCommonJVMProcessConfiguration){
        // There is no null guard here. Both arguments must be non-null, or the first line throws
        // NullPointerException. The local server name and six primary and secondary port settings
        // are then copied unconditionally.
        misaRiaCommonJVMProcessConfiguration.setLocalServerName(misaRiaJVMProcessConfiguration.getLocalServerName());
        misaRiaCommonJVMProcessConfiguration.setPrimaryPort(misaRiaJVMProcessConfiguration.getPrimaryPort());
        misaRiaCommonJVMProcessConfiguration.setSecondaryPort(misaRiaJVMProcessConfiguration.getSecondaryPort());
        misaRiaCommonJVMProcessConfiguration.setPrimaryQueuePort(misaRiaJVMProcessConfiguration.getPrimaryQueuePort());
        misaRiaCommonJVMProcessConfiguration.setSecondaryQueuePort(misaRiaJVMProcessConfiguration.getSecondaryQueuePort());
        misaRiaCommonJVMProcessConfiguration.setPrimaryTransmissionPort(misaRiaJVMProcessConfiguration.getPrimaryTransmissionPort());
        misaRiaCommonJVMProcessConfiguration.setSecondaryTransmissionPort(misaRiaJVMProcessConfiguration.getSecondaryTransmissionPort());
    }

    /**
     * It rewrites MisaRiaOperationOnTechnicalSummary to MisaRiaCommonOperationOnTechnicalSummary (managed to common information)
     *
     * @param misaRiaOperationOnTechnicalSummary MisaRiaOperationOnTechnicalSummary
     * @param misaRiaCommonOperationOnTechnicalSummary MisaRiaCommonOperationOnTechnicalSummary
     * @throws MisaRiaUtilException MisaRiaUtilException object
     */
    @SuppressWarnings("unused")
    public static void copyOperationOnTechnicalSummary(final MisaRiaOperationOnTechnicalSummary misaRiaOperationOnTechnicalSummary, final MisaRiaCommonOperationOnTechnicalSummary misaRiaCommonOperationOnTechnicalSummary) throws MisaRiaUtilException {
        // Follows the same steps as copyOperationOnMicroserviceSummary for the technical types.
        // Failures are wrapped in MisaRiaUtilException, and null arguments return without any
        // change.
        try{
            if((misaRiaOperationOnTechnicalSummary == null) || (misaRiaCommonOperationOnTechnicalSummary == null)){
                return;
            }
            // Null-valued source fields are skipped, so the destination keeps its earlier values
            // for them.
            if(misaRiaOperationOnTechnicalSummary.getThrowableAsString() != null){
                misaRiaCommonOperationOnTechnicalSummary.setThrowableAsString(misaRiaOperationOnTechnicalSummary.getThrowableAsString());
            }
            if(misaRiaOperationOnTechnicalSummary.getEmpty() != null){
                misaRiaCommonOperationOnTechnicalSummary.setEmpty(misaRiaOperationOnTechnicalSummary.getEmpty());
            }
            if(misaRiaOperationOnTechnicalSummary.getError() != null){
                misaRiaCommonOperationOnTechnicalSummary.setError(misaRiaOperationOnTechnicalSummary.getError());
            }
            if(misaRiaOperationOnTechnicalSummary.getEmptyReason() != null){
                misaRiaCommonOperationOnTechnicalSummary.setEmptyReason(misaRiaOperationOnTechnicalSummary.getEmptyReason());
            }
            // A null detail list leaves the destination's list alone. Otherwise a new list of new
            // common details, in source order, replaces it through
            // setMisaRiaCommonOperationOnTechnicalStatusDetailsList.
            if(misaRiaOperationOnTechnicalSummary.getMisaRiaOperationOnTechnicalStatusDetailsList() != null){
                final List<MisaRiaOperationOnTechnicalStatusDetail> misaRiaOperationOnTechnicalStatusDetailsList = misaRiaOperationOnTechnicalSummary.getMisaRiaOperationOnTechnicalStatusDetailsList();
                final List<MisaRiaCommonOperationOnTechnicalStatusDetail> misaRiaCommonOperationOnTechnicalStatusDetailList = new ArrayList<MisaRiaCommonOperationOnTechnicalStatusDetail>();
                for(MisaRiaOperationOnTechnicalStatusDetail misaRiaOperationOnTechnicalStatusDetail : misaRiaOperationOnTechnicalStatusDetailsList){
                    final MisaRiaCommonOperationOnTechnicalStatusDetail misaRiaCommonOperationOnTechnicalStatusDetail = new MisaRiaCommonOperationOnTechnicalStatusDetail();
                    // The four detail fields are copied without null checks, while a null element
                    // in the list throws and is wrapped by the catch below.
                    misaRiaCommonOperationOnTechnicalStatusDetail.setExecutedCorrectly(misaRiaOperationOnTechnicalStatusDetail.getExecutedCorrectly());
                    misaRiaCommonOperationOnTechnicalStatusDetail.setThrowableAsString(misaRiaOperationOnTechnicalStatusDetail.getThrowableAsString());
                    misaRiaCommonOperationOnTechnicalStatusDetail.setErrorMessage(misaRiaOperationOnTechnicalStatusDetail.getErrorMessage());
                    misaRiaCommonOperationOnTechnicalStatusDetail.setName(misaRiaOperationOnTechnicalStatusDetail.getName());
                    misaRiaCommonOperationOnTechnicalStatusDetailList.add(misaRiaCommonOperationOnTechnicalStatusDetail);
                }
                misaRiaCommonOperationOnTechnicalSummary.setMisaRiaCommonOperationOnTechnicalStatusDetailsList(misaRiaCommonOperationOnTechnicalStatusDetailList);
            }
        }catch(Exception e){
            // Any runtime failure while copying reaches the caller as MisaRiaUtilException, with
            // the original as its cause.
            throw new MisaRiaUtilException("an error occurred during rewriting MisaRiaOperationOnTechnicalSummary to MisaRiaCommonOperationOnTechnicalSummary caused by:", e);
        }
    }

    /**
     * It transforms map of MisaRiaEventLogEntry to map of MisaRiaCommonEventLogEntry
     *
     * @param sourceMap map source
     * @param destinationMap destination map
     * @throws MisaRiaUtilException MisaRiaUtilException object
     */
    public static void copyEventLogMap(final Map<String, MisaRiaEventLogEntry> sourceMap, final Map<String,MisaRiaCommonEventLogEntry> destinationMap) throws MisaRiaUtilException {
        // There is no null guard on either map, or on each entry's log type. A null in any of them
        // throws NullPointerException, which is not wrapped in MisaRiaUtilException.
        for(final Map.Entry<String, MisaRiaEventLogEntry> sourceEntry : sourceMap.entrySet()){
            final String sourceString = sourceEntry.getKey();
            final MisaRiaEventLogEntry sourceMisaRiaEventLogEntry = sourceEntry.getValue();
            // The log type is carried across by matching toString text against every common log
            // type, and the first match wins.
            final MisaRiaEventLogType misaRiaEventLogType = sourceMisaRiaEventLogEntry.getLogType();
            // Stays null when no common log type has matching text, and the entry is then built
            // with a null type.
            MisaRiaCommonEventLogType finalMisaRiaCommonEventLogType = null;
            for(final MisaRiaCommonEventLogType misaRiaCommonEventLogType : MisaRiaCommonEventLogType.values()){
                if(misaRiaCommonEventLogType.toString().equals(misaRiaEventLogType.toString())){
                    finalMisaRiaCommonEventLogType = misaRiaCommonEventLogType;
                    break;
                }
            }
            // The common entry is built in one constructor call with the type followed by the
            // source's node name, node IP, put date-time, put time in milliseconds and message, in
            // that order.
            final MisaRiaCommonEventLogEntry misaRiaCommonEventLogEntry = new MisaRiaCommonEventLogEntry(finalMisaRiaCommonEventLogType, sourceMisaRiaEventLogEntry.getNodeName(), sourceMisaRiaEventLogEntry.getNodeIp(), sourceMisaRiaEventLogEntry.getPutDateTime(), sourceMisaRiaEventLogEntry.getPutTimeInMilliseconds(), sourceMisaRiaEventLogEntry.getMessage());
            // Overwrites any destination entry with the same key, and leaves destination keys
            // missing from the source untouched.
            destinationMap.put(sourceString, misaRiaCommonEventLogEntry);
        }
    }

    /**
     * It converts map of Objects to map of Strings (destroy all Object signature)
     *
     * @param map map of Objects
     * @return map of Strings
     */
    public static Map<Object,Object> convertMapOfObjectsToMapOfStrings(final Map<Object,Object> map){
        // The input must be non-null because size() is called on it at once; the result is always
        // a new HashMap. Keys are converted as well as values, so distinct keys can collide after
        // conversion. For example, Integer 1 and String "1" both become "1", and only the one
        // iterated later survives.
        final Map<Object,Object> result = new HashMap<Object,Object>(map.size());
        for(final Object k:map.keySet()){
            // Each value is fetched by its original key before the key is converted, so the lookup
            // uses the source map's own equality.
            final Object o = map.get(k);
            Object convertedKey;
            // Keys are dispatched in this order: Map, List, Set, then anything else. Nested
            // collections are converted recursively and every other object goes to
            // convertObjectToString.
            if(k instanceof Map<?,?>){
                convertedKey = convertMapOfObjectsToMapOfStrings((Map<Object,Object>)k);
            }else if(k instanceof List<?>){
                convertedKey = convertListOfObjectsToListOfStrings((List<Object>)k);
            }else if(k instanceof Set<?>){
                convertedKey = convertSetOfObjectsToSetOfStrings((Set<Object>)k);
            }else{
                convertedKey = convertObjectToString(k);
            }
            Object convertedValue;
            // Values use the same dispatch as keys. A null value is none of the collection types,
            // so it reaches convertObjectToString and becomes an empty map, not null.
            if(o instanceof Map<?,?>){
                convertedValue = convertMapOfObjectsToMapOfStrings((Map<Object,Object>)o);
            }else if(o instanceof List<?>){
                convertedValue = convertListOfObjectsToListOfStrings((List<Object>)o);
            }else if(o instanceof Set<?>){
                convertedValue = convertSetOfObjectsToSetOfStrings((Set<Object>)o);
            }else{
                convertedValue = convertObjectToString(o);
            }
            // Keys that are maps, lists or sets are stored as their converted copies, and their
            // hash codes come from the converted contents.
            result.put(convertedKey, convertedValue);
        }
        return result;
    }

    /**
     * It converts list of Objects to list of Strings (destroy all Object signature)
     *
     * @param list list of Objects
     * @return list of Strings
     */
    public static List<Object> convertListOfObjectsToListOfStrings(final List<Object> list){
        // The input must be non-null. The result is a new ArrayList sized to the input, and
        // elements are appended in input order, so its length always equals the input's.
        final List<Object> result = new ArrayList<Object>(list.size());
        for(final Object o:list){
            Object convertedValue;
            // Dispatch is the same as in the map conversion. For example, a list holding 5, null
            // and a nested list becomes "5", an empty map and a converted nested list, in that
            // order.
            if(o instanceof Map<?,?>){
                convertedValue = convertMapOfObjectsToMapOfStrings((Map<Object,Object>)o);
            }else if(o instanceof List<?>){
                convertedValue = convertListOfObjectsToListOfStrings((List<Object>)o);
            }else if(o instanceof Set<?>){
                convertedValue = convertSetOfObjectsToSetOfStrings((Set<Object>)o);
            }else{
                convertedValue = convertObjectToString(o);
            }
            result.add(convertedValue);
        }
        return result;
    }

    /**
     * It converts set of Objects to set of Strings (destroy all Object signature)
     *
     * @param set set of Objects
     * @return set of Strings
     */
    public static Set<Object> convertSetOfObjectsToSetOfStrings(final Set<Object> set){
        // The input must be non-null and the result is a new HashSet. Elements that become equal
        // after conversion merge, so the result can be smaller: a set holding Integer 7 and String
        // "7" ends up with one "7".
        final Set<Object> result = new HashSet<Object>(set.size());
        for(final Object o:set){
            Object convertedValue;
            // Each element is dispatched as in the map and list conversions, so nested sets, lists
            // and maps are rebuilt and leaves become strings or string maps.
            if(o instanceof Map<?,?>){
                convertedValue = convertMapOfObjectsToMapOfStrings((Map<Object,Object>)o);
            }else if(o instanceof List<?>){
                convertedValue = convertListOfObjectsToListOfStrings((List<Object>)o);
            }else if(o instanceof Set<?>){
                convertedValue = convertSetOfObjectsToSetOfStrings((Set<Object>)o);
            }else{
                convertedValue = convertObjectToString(o);
            }
            result.add(convertedValue);
        }
        return result;
    }

    /**
     * It converts object to map of string values (destroy all Object signature)
     *
     * @param object object
     * @return map of string values
     */
    public static Object convertObjectToString(final Object object){
        // The return type is Object because two shapes come back: a String for the leaf types
        // checked next, or otherwise this map of property names to string values. A null input
        // returns this map empty.
        final Map<String,String> result = new HashMap<String,String>();
        if(object != null){
            // Boxed numbers, Boolean, Character and String are returned as their toString text.
            // Every other type, including enums and dates, falls through to the getter reflection
            // below.
            if((object instanceof Byte) || (object instanceof Short) || (object instanceof Integer) || (object instanceof Long) || (object instanceof Float) || (object instanceof Double) || (object instanceof Boolean) || (object instanceof Character) || (object instanceof Number) || (object instanceof String)){
                return object.toString();
            }
            // getMethods returns every public method, inherited ones included, in no fixed order.
            // If two getters produce the same key, the value that survives depends on that order.
            for(Method method : object.getClass().getMethods()){
                // Without this skip, getClass would pass the getter test and add a "class" entry
                // holding the class's toString.
                if(method.getName().equals("getClass")){
                    continue;
                }
                // Only public zero-argument methods whose names start with "get" become entries,
                // so boolean "is" accessors are not included. A method named exactly "get" would
                // give an empty key.
                if((method.getName().startsWith("get")) && (method.getParameterCount() == 0)){
                    // property name from the getter: leading capitals are lower-cased, except the one starting the next word
                    char[] c = method.getName().substring( 3 ).toCharArray();
                    // Tracing the loop: "Name" becomes "name", because index 1 is lower case and
                    // lowers index 0. "URLPath" becomes "urlPath", because each upper-case letter
                    // past index 1 lowers the letter two places back until 'a' stops the loop.
                    // "ID" stays "ID" and "URL" gives "uRL", because the loop ends before lowering
                    // their last letters.
                    for(int i=0;i<c.length;i++){
                        if(Character.isLowerCase(c[i])){
                            if(i == 1){
                                c[0] = Character.toLowerCase( c[0]);
                            }else if(i>1){
                                c[i-2] = Character.toLowerCase( c[i-2]);
                            }
                            break;
                        }else{
                            if(i > 1){
                                c[i-2] = Character.toLowerCase( c[i-2]);
                            }
                        }
                    }
                    final String key = new String( c);
                    // A getter that returns null is stored as an empty string, not null.
                    String value = "";
                    try {
                        // The getter is called on the object itself. Its value is stored as
                        // toString text and is not converted recursively, so a getter returning a
                        // collection stores that collection's toString.
                        Object invokeResult = method.invoke(object);
                        if(invokeResult != null){
                            value = invokeResult.toString();
                        }
                    }catch(Exception e) {
                        // Any failure while invoking the getter is caught and stored in place of
                        // the value as the exception's message, which may itself be null.
                        value = e.getMessage();
                    }
                    // A later getter that maps to the same key replaces the value stored earlier.
                    result.put(key, value);
                }                
            }
        }
        return result;
    }

}
