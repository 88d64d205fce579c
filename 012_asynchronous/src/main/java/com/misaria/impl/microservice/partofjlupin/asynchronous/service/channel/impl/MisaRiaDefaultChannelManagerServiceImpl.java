/*
 * Exposes named stream channels as a Spring service. During initialization it loads the channel
 * definitions, builds one MisaRiaChannelManagerImpl per channel and then starts them all. On
 * shutdown it stops them and empties the registry. Every channel operation first looks up the
 * channel name, rejects an unknown one, and then delegates to that channel's manager with the
 * stream id. Any MisaRiaChannelManagerException is wrapped in
 * MisaRiaChannelManagerServiceException. A stream id comes from openStreamChannel and must be
 * passed back with the same channel name on each later call. Most successful operations write a
 * log message only when the logger is in DEBUG mode.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.service.channel.impl;

import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.microservice.partofjlupin.asynchronous.configuration.MisaRiaChannelConfiguration;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.channel.impl.MisaRiaChannelManagerImpl;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.MisaRiaChannelConfigurationManager;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.exception.MisaRiaConfigurationManagerException;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.channel.exception.MisaRiaChannelManagerException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.channel.MisaRiaChannelManagerService;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.channel.exception.MisaRiaChannelManagerServiceException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.status.type.MisaRiaStreamChannelStatusType;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * Spring bean that owns one MisaRiaChannelManagerImpl per channel defined in channels.yml. It
 * routes each call to the manager of the named channel.
 */
@Service(value="misaRiaChannelManagerService")
public class MisaRiaDefaultChannelManagerServiceImpl implements MisaRiaChannelManagerService,
        InitializingBean, DisposableBean {

    /**
     * Taken from the system container when this bean is constructed and handed to every channel
     * manager built below, so all of them log through this one logger.
     */
    private MisaRiaLogger misaRiaLogger= MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
    /**
     * Registry of channel name to manager. It is filled in afterPropertiesSet and read by every
     * channel operation. It is emptied in destroy, after which every operation reports the channel
     * as undefined.
     */
    private Map<String, MisaRiaChannelManagerImpl> misaRiaChannelManagerMap= new HashMap<String, MisaRiaChannelManagerImpl>();

    //MisaRiaChannelManagerService - PUBLIC METHODS
    @Override
    public String openStreamChannel(String channelName) throws MisaRiaChannelManagerServiceException {
        // An unknown name makes get return null, so the call is rejected before any manager is
        // touched or any stream id is generated.
        if(this.misaRiaChannelManagerMap.get(channelName)== null){
            throw new MisaRiaChannelManagerServiceException("definition of channel:"+channelName+" does not exists");
        }
        MisaRiaChannelManagerImpl misaRiaChannelManager= this.misaRiaChannelManagerMap.get(channelName);
        // The id is generated here rather than by the manager; the caller gets it back and must
        // pass it, with the same channel name, to every later call for this stream.
        String streamId= MisaRiaSecurityUtil.getUUIDSecureRandomHexString();
        try {
            // If saving fails, the new id is discarded and never returned, so the caller has no
            // stream to close.
            misaRiaChannelManager.saveStreamChannel(streamId);
            // Checking the mode first avoids building the message string when not in DEBUG mode.
            if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                this.misaRiaLogger.log(1, LogMode.DEBUG, "successfully opened streamchannel:" +
                        streamId + " in channel:" + channelName);
            }
            return streamId;
        }catch(MisaRiaChannelManagerException cme){
            throw new MisaRiaChannelManagerServiceException(
                    "an error occurred during opening streamchannel caused by:", cme);
        }
    }

    @Override
    public void closeStreamChannel(String channelName, String streamId) throws MisaRiaChannelManagerServiceException {
        if(this.misaRiaChannelManagerMap.get(channelName)== null){
            throw new MisaRiaChannelManagerServiceException("definition of channel:"+channelName+" does not exists");
        }
        MisaRiaChannelManagerImpl misaRiaChannelManager= this.misaRiaChannelManagerMap.get(channelName);
        try {
            // Removes the stream at once; closeStreamChannelWithDelay below instead passes a delay
            // to the manager's delayed removal.
            misaRiaChannelManager.removeStreamChannelImmediately(streamId);
            if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                this.misaRiaLogger.log(2, LogMode.DEBUG,
                        "successfully closed streamchannel:" + streamId + " in channel:" + channelName);
            }
        }catch(MisaRiaChannelManagerException cme){
            throw new MisaRiaChannelManagerServiceException(
                    "an error occurred during closing streamchannel caused by:", cme);
        }
    }

    @Override
    public void closeStreamChannelWithDelay(String channelName, String streamId, int delayInMillis) throws MisaRiaChannelManagerServiceException {
        if(this.misaRiaChannelManagerMap.get(channelName)== null){
            throw new MisaRiaChannelManagerServiceException("definition of channel:"+channelName+" does not exists");
        }
        MisaRiaChannelManagerImpl misaRiaChannelManager= this.misaRiaChannelManagerMap.get(channelName);
        try {
            // The delay in milliseconds is forwarded without any check. The success message is
            // logged once the manager call returns and uses the same wording as an immediate
            // close.
            misaRiaChannelManager.removeStreamChannelWithDelay(streamId, delayInMillis);
            if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                this.misaRiaLogger.log(2, LogMode.DEBUG,
                        "successfully closed streamchannel:" + streamId + " in channel:" + channelName);
            }
        }catch(MisaRiaChannelManagerException cme){
            throw new MisaRiaChannelManagerServiceException(
                    "an error occurred during closing streamchannel caused by:", cme);
        }
    }

    @Override
    public MisaRiaStreamChannelStatusType getMisaRiaStreamChannelStatus(String channelName, String streamId)
            throws MisaRiaChannelManagerServiceException {
        if(this.misaRiaChannelManagerMap.get(channelName)== null){
            throw new MisaRiaChannelManagerServiceException("definition of channel:"+channelName+" does not exists");
        }
        MisaRiaChannelManagerImpl misaRiaChannelManager= this.misaRiaChannelManagerMap.get(channelName);
        try {
            // Status lookups and isNextElementInStreamChannel are the only channel operations here
            // that log nothing on success.
            return misaRiaChannelManager.getMisaRiaStreamChannelStatusType(streamId);
        }catch(MisaRiaChannelManagerException cme){
            throw new MisaRiaChannelManagerServiceException(
                    "an error occurred during getting streamchannel status caused by:", cme);
        }
    }

    @Override
    public void putResultToStreamChannel(String channelName, String streamId, byte[] result)
            throws MisaRiaChannelManagerServiceException {
        if(this.misaRiaChannelManagerMap.get(channelName)== null){
            throw new MisaRiaChannelManagerServiceException("definition of channel:"+channelName+" does not exists");
        }
        MisaRiaChannelManagerImpl misaRiaChannelManager= this.misaRiaChannelManagerMap.get(channelName);
        try {
            misaRiaChannelManager.putResultToStreamChannel(streamId, result);
            if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                this.misaRiaLogger.log(4, LogMode.DEBUG,
                        "successfully put result in streamchannel:" + streamId + " in channel:" + channelName);
            }
        }catch(MisaRiaChannelManagerException cme){
            throw new MisaRiaChannelManagerServiceException(
                    "an error occurred during putting result to streamchannel caused by:", cme);
        }
    }

    @Override
    public byte[] getNextResultWithRemoveFromStreamChannel(String channelName, String streamId)
            throws MisaRiaChannelManagerServiceException {
        if(this.misaRiaChannelManagerMap.get(channelName)== null){
            throw new MisaRiaChannelManagerServiceException("definition of channel:"+channelName+" does not exists");
        }
        MisaRiaChannelManagerImpl misaRiaChannelManager= this.misaRiaChannelManagerMap.get(channelName);
        try {
            // Reading before removing means the element is handed back only if both steps succeed.
            // If the read fails, nothing is removed. If the removal fails, the read result is
            // dropped and the caller gets an exception instead.
            byte[] result= misaRiaChannelManager.getNextResultFromStreamChannel(streamId);
            misaRiaChannelManager.removeNextResultFromStreamChannel(streamId);
            if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                this.misaRiaLogger.log(5, LogMode.DEBUG,
                        "successfully get and removed result from streamchannel:" + streamId + " in channel:" + channelName);
            }
            return result;
        }catch(MisaRiaChannelManagerException cme){
            throw new MisaRiaChannelManagerServiceException(
                    "an error occurred during getting with removing result from" +
                            " streamchannel caused by:", cme);
        }
    }

    @Override
    public byte[] getNextResultFromStreamChannel(String channelName, String streamId)
            throws MisaRiaChannelManagerServiceException {
        if(this.misaRiaChannelManagerMap.get(channelName)== null){
            throw new MisaRiaChannelManagerServiceException("definition of channel:"+channelName+" does not exists");
        }
        MisaRiaChannelManagerImpl misaRiaChannelManager= this.misaRiaChannelManagerMap.get(channelName);
        try {
            // Unlike getNextResultWithRemoveFromStreamChannel, this never calls
            // removeNextResultFromStreamChannel, so removing the element is left to the caller.
            byte[] result= misaRiaChannelManager.getNextResultFromStreamChannel(streamId);
            if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                this.misaRiaLogger.log(6, LogMode.DEBUG,
                        "successfully get result from streamchannel:" + streamId + " in channel:" + channelName);
            }
            return result;
        }catch(MisaRiaChannelManagerException cme){
            throw new MisaRiaChannelManagerServiceException(
                    "an error occurred during getting result from streamchannel caused by:", cme);
        }
    }

    @Override
    public Boolean isNextElementInStreamChannel(String channelName, String streamId)
            throws MisaRiaChannelManagerServiceException {
        if(this.misaRiaChannelManagerMap.get(channelName)== null){
            throw new MisaRiaChannelManagerServiceException("definition of channel:"+channelName+" does not exists");
        }
        MisaRiaChannelManagerImpl misaRiaChannelManager= this.misaRiaChannelManagerMap.get(channelName);
        try {
            return misaRiaChannelManager.isNextElementInStreamChannel(streamId);
        }catch(MisaRiaChannelManagerException cme){
            throw new MisaRiaChannelManagerServiceException(
                    "an error occurred during checking next element in streamchannel caused by:", cme);
        }
    }

    @Override
    public void removeNextResultFromStreamChannel(String channelName, String streamId)
            throws MisaRiaChannelManagerServiceException {
        if(this.misaRiaChannelManagerMap.get(channelName)== null){
            throw new MisaRiaChannelManagerServiceException("definition of channel:"+channelName+" does not exists");
        }
        MisaRiaChannelManagerImpl misaRiaChannelManager= this.misaRiaChannelManagerMap.get(channelName);
        try {
            // Removes without returning anything; calling getNextResultFromStreamChannel and then
            // this performs the same manager calls as the combined method, in two service calls.
            misaRiaChannelManager.removeNextResultFromStreamChannel(streamId);
            if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                this.misaRiaLogger.log(8, LogMode.DEBUG,
                        "successfully removed result from streamchannel:" + streamId + " in channel:" + channelName);
            }
        }catch(MisaRiaChannelManagerException cme){
            throw new MisaRiaChannelManagerServiceException(
                    "an error occurred during removing result from streamchannel caused by:", cme);
        }
    }

    //DisposableBean - PUBLIC METHODS
    @Override
    public void destroy() throws Exception {
        // Called by Spring on shutdown; stopChannelManagers catches each manager's
        // MisaRiaChannelManagerException, so one failing stop does not abort destroy.
        this.stopChannelManagers();
    }

    //InitializingBean - PUBLIC METHODS
    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this once after construction; any IllegalStateException raised during setup
        // makes creation of this bean fail.
        this.configureAndStartChannelManagers();
    }

    //PRIVATE METHODS
    private void stopChannelManagers(){
        // A manager that fails to stop is logged and the loop goes on, so the remaining managers
        // are still asked to stop.
        for(Map.Entry<String, MisaRiaChannelManagerImpl> entry: this.misaRiaChannelManagerMap.entrySet()){
            String channelName= entry.getKey();
            try{
                entry.getValue().stop();
            }catch(MisaRiaChannelManagerException misaRiaChannelManagerException){
                this.misaRiaLogger.log(9, LogMode.ERROR,
                        "an error occurred during stopping streamchannel manager for channel:"+channelName+" caused by:",
                        misaRiaChannelManagerException);
            }
        }
        // Cleared even when some stops failed, so channel calls made after destroy are rejected as
        // undefined channels.
        this.misaRiaChannelManagerMap.clear();
    }

    private void configureAndStartChannelManagers(){
        // Set only in the catch just before rethrowing, so the finally block below runs its
        // cleanup only after a failed start, not after each successful one.
        boolean isStartError= false;
        try {
            // The microservice name is read from the microservice container singleton at this
            // point and selects whose channels.yml is loaded.
            String microserviceName = MisaRiaMicroserviceContainer.getInstance().getMisaRiaMicroserviceConfiguration()
                    .getMicroserviceName();
            Map<String, MisaRiaChannelConfiguration> misaRiaChannelConfigurationMap = MisaRiaChannelConfigurationManager
                    .produceMisaRiaChannelsConfiguration(microserviceName);
            // Phase one builds and registers every manager before any of them is started.
            for(Map.Entry<String,MisaRiaChannelConfiguration> entry: misaRiaChannelConfigurationMap.entrySet()){
                String channelName= entry.getKey();
                MisaRiaChannelConfiguration misaRiaChannelConfiguration= entry.getValue();
                // Each manager gets its own channel's settings but shares this bean's logger.
                this.misaRiaChannelManagerMap.put(channelName, new MisaRiaChannelManagerImpl(
                        misaRiaChannelConfiguration.getGarbageThreadAmount(),
                        misaRiaChannelConfiguration.getChannelTimeOutInMilliseconds(),
                        misaRiaChannelConfiguration.getElementTimeOutInMilliseconds(),
                        misaRiaChannelConfiguration.getWaitTimeBetweenCheckingChannelsInMilliseconds(),
                        misaRiaChannelConfiguration.getStorageClassName(),
                        this.misaRiaLogger));
                // Logged at INFO regardless of mode, using the configuration's string form.
                this.misaRiaLogger.log(10, LogMode.INFO,
                        "channel:"+channelName+" with configuration details: "+
                                misaRiaChannelConfiguration+" was added to channel manager");
            }
            // Phase two starts the managers in the map's iteration order, which HashMap does not
            // define.
            for(Map.Entry<String, MisaRiaChannelManagerImpl> entry: this.misaRiaChannelManagerMap.entrySet()){
                String channelName= entry.getKey();
                try{
                    entry.getValue().start();
                }catch(MisaRiaChannelManagerException misaRiaChannelManagerException){
                    // The outer catch handles only MisaRiaConfigurationManagerException, so this
                    // IllegalStateException leaves afterPropertiesSet once the finally block has
                    // run.
                    isStartError= true;
                    throw new IllegalStateException("an error occurred during starting streamchannel" +
                            " manager for channel:"+channelName+" caused by:", misaRiaChannelManagerException);
                }finally{
                    if(isStartError== true){
                        // Rollback visits every registered manager and stops only those reporting
                        // isStarted. For example, if A was started before B failed, A is stopped
                        // here.
                        for(Map.Entry<String, MisaRiaChannelManagerImpl> entry2: this.misaRiaChannelManagerMap.entrySet()){
                            MisaRiaChannelManagerImpl misaRiaChannelManager= entry2.getValue();
                            if(misaRiaChannelManager.isStarted()== true){
                                try{
                                    misaRiaChannelManager.stop();
                                }catch(MisaRiaChannelManagerException misaRiaChannelManagerException){
                                    // A failed stop during rollback is logged and the loop moves
                                    // on to the next manager.
                                    this.misaRiaLogger.log(101, LogMode.ERROR,
                                            "an error occurred during stopping (during starting operation) streamchannel" +
                                                    " manager for channel:"+channelName+" caused by:",
                                            misaRiaChannelManagerException);
                                }
                            }
                        }
                    }
                }
            }
        }catch(MisaRiaConfigurationManagerException misaRiaConfigurationManagerException){
            // Configuration errors become unchecked, so afterPropertiesSet and with it this bean's
            // creation fail; no manager has been built when this path is taken.
            throw new IllegalStateException("an unexpected error occurred during configuring streamchannel" +
                    " managers caused by:", misaRiaConfigurationManagerException);
        }
    }

}
