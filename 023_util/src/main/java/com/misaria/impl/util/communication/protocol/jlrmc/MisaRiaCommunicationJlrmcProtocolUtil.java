/*
 * Exposes one shared instance of the proxy protocol utility under the JLRMC name; it adds no
 * behaviour of its own, so doProxy and the inherited send come from
 * MisaRiaCommunicationProxyProtocolUtil.
 */
package com.misaria.impl.util.communication.protocol.jlrmc;

import com.misaria.impl.util.communication.protocol.proxy.MisaRiaCommunicationProxyProtocolUtil;

/**
 * Class provides util methods for MisaRia RMC communication protocol implementation
 */
public class MisaRiaCommunicationJlrmcProtocolUtil extends MisaRiaCommunicationProxyProtocolUtil {

    /**
     * Singleton instance of this class instantiated when class is loaded
     */
    private static MisaRiaCommunicationJlrmcProtocolUtil instance = new MisaRiaCommunicationJlrmcProtocolUtil();

    /**
     * Method returns singleton instance of this class
     *
     * @return singleton instance of  MisaRiaCommunicationJlrmcProtocolUtil class
     */
    public static MisaRiaCommunicationJlrmcProtocolUtil getInstance() {
        // The instance is created when the class loads, so this never returns null.
        return instance;
    }

}
