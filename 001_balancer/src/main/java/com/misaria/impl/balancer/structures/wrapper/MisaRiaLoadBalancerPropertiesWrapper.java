/*
 * Mutable wrapper around a single MisaRiaLoadBalancerProperties instance, with a getter, a setter
 * and a nesting toString.
 */
package com.misaria.impl.balancer.structures.wrapper;

import com.misaria.impl.balancer.structures.property.MisaRiaLoadBalancerProperties;

public class MisaRiaLoadBalancerPropertiesWrapper {
    private MisaRiaLoadBalancerProperties misaRiaLoadBalancerProperties;

    public MisaRiaLoadBalancerProperties getMisaRiaLoadBalancerProperties() {
        return misaRiaLoadBalancerProperties;
    }

    public void setMisaRiaLoadBalancerProperties(MisaRiaLoadBalancerProperties misaRiaLoadBalancerProperties) {
        this.misaRiaLoadBalancerProperties = misaRiaLoadBalancerProperties;
    }

    @Override
    public String toString() {
        // String concatenation calls the inner object's toString, so the output embeds the full
        // property text, or "null" when unset.
        return "MisaRiaLoadBalancerPropertiesWrapper{" +
                "misaRiaLoadBalancerProperties=" + misaRiaLoadBalancerProperties +
                '}';
    }
}
