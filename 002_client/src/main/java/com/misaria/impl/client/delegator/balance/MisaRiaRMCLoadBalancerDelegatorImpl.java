package com.misaria.impl.client.delegator.balance;

import com.misaria.impl.client.delegator.balance.base.MisaRiaLoadBalancerAbstractBaseDelegator;
import com.misaria.interfaces.balancer.MisaRiaLoadBalancer;
import com.misaria.interfaces.common.enums.PortType;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

/**
 * Implementation of client side JLRMC communication protocol, where server socket addresses are
 * obtained by the outsourcing load balancer for JLRMC protocol operations
 */
public class MisaRiaRMCLoadBalancerDelegatorImpl extends MisaRiaLoadBalancerAbstractBaseDelegator {

    /**
     * Basic constructor for MisaRiaRMCLoadBalancerDelegatorImpl
     *
     * @param misaRiaLoadBalancer LoadBalancer implementation
     * @param misaRiaSerializer   MisaRiaSerializer implementation
     */
    public MisaRiaRMCLoadBalancerDelegatorImpl(MisaRiaLoadBalancer misaRiaLoadBalancer, MisaRiaSerializer misaRiaSerializer) {
        super(misaRiaLoadBalancer, misaRiaSerializer);
    }

    /**
     * Port type the load balancer uses to choose the socket for the JLRMC protocol.
     */
    @Override
    protected PortType getPortType() {
        return PortType.JLRMC;
    }
}
