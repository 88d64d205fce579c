/*
 * A main native server that keeps the behaviour of MisaRiaDefaultNativeServerImpl, whose
 * constructors it calls, and adds an entry point index stored by setEntryPointIndex and returned
 * by getEntryPointIndex.
 */
package com.misaria.impl.server.jnative.main;

import com.misaria.impl.server.jnative.defaults.MisaRiaDefaultNativeServerImpl;
import com.misaria.interfaces.server.jnative.main.MisaRiaNativeMainServer;

public class MisaRiaDefaultNativeMainServerImpl extends MisaRiaDefaultNativeServerImpl  implements MisaRiaNativeMainServer {

    /**
     * Holds 0 until setEntryPointIndex is called.
     */
    private int index;

    public MisaRiaDefaultNativeMainServerImpl(){

    }

    public MisaRiaDefaultNativeMainServerImpl(String name) {
        super(name);
    }

    public MisaRiaDefaultNativeMainServerImpl(String name,boolean logPeriodicOnDebug) {
        super(name, logPeriodicOnDebug);
    }

    @Override
    public void setEntryPointIndex(int index) {
        this.index=index;
    }

    @Override
    public int getEntryPointIndex() {
        return index;
    }
}
