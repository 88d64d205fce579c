/*
 * Serializable description of another main server of the zone: its name, address and four ports.
 * Values are set once through the constructor and only read afterwards, since no setters exist,
 * and nothing is validated. toString lists every field.
 */
package com.misaria.common.various;

import java.io.Serializable;

/**
 * Another main server of the zone (a NODE_PEERS entry of main.yml): its name, address and the
 * ports of its servers. The main server pushes these to its microservices.
 */
public class MisaRiaMainServerInZoneConfiguration implements Serializable {

    /**
     * Java serialization checks this value when reading, so it must change if the fields change
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String ip;
    private int jlrmcPort;
    private int queuePort;
    private int transmissionPort;
    private int informationPort;

    /**
     * All four ports are ints in a fixed order, so swapping two arguments still compiles; new X(n,
     * ip, 1, 2, 3, 4) sets jlrmcPort 1, queuePort 2, transmissionPort 3 and informationPort 4.
     */
    public MisaRiaMainServerInZoneConfiguration(String name, String ip, int jlrmcPort, int queuePort,
                                                int transmissionPort, int informationPort) {
        this.name = name;
        this.ip = ip;
        this.jlrmcPort = jlrmcPort;
        this.queuePort = queuePort;
        this.transmissionPort = transmissionPort;
        this.informationPort = informationPort;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getJlrmcPort() {
        return jlrmcPort;
    }

    public int getQueuePort() {
        return queuePort;
    }

    public int getTransmissionPort() {
        return transmissionPort;
    }

    public int getInformationPort() {
        return informationPort;
    }

    @Override
    public String toString() {
        // A null name or ip prints as 'null' inside quotes.
        return "MisaRiaMainServerInZoneConfiguration{" +
                "name='" + name + '\'' +
                ", ip='" + ip + '\'' +
                ", jlrmcPort=" + jlrmcPort +
                ", queuePort=" + queuePort +
                ", transmissionPort=" + transmissionPort +
                ", informationPort=" + informationPort +
                '}';
    }
}
