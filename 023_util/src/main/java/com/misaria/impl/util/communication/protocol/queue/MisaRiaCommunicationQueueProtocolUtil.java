/*
 * Offers the inherited common protocol operations through one shared instance, adding no behaviour
 * of its own.
 */
package com.misaria.impl.util.communication.protocol.queue;

import com.misaria.impl.util.communication.protocol.common.MisaRiaCommunicationCommonProtocolUtil;

public class MisaRiaCommunicationQueueProtocolUtil extends MisaRiaCommunicationCommonProtocolUtil
{
    /**
     * Created eagerly when the class loads and never reassigned afterwards.
     */
    private static MisaRiaCommunicationQueueProtocolUtil instance=new MisaRiaCommunicationQueueProtocolUtil();
    public static MisaRiaCommunicationQueueProtocolUtil getInstance()
    {
        return instance;
    }
}
