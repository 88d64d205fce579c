/*
 * Routes each call on a JDK proxy to one of several InvocationHandlers, chosen by the invoked
 * method's name. The constructor turns each MisaRiaMethodToInvocationHandlerMapper into an inner
 * mapping that holds the parsed name list and the handler. It rejects the whole configuration if
 * any name occurs more than once. On each call, invoke scans these mappings in list order and
 * delegates to the handler of an exact name match; if there is none, it falls back to a handler
 * registered under "*". Configuration errors and unroutable calls both surface as the unchecked
 * MisaRiaInvocationHandlerProxyException.
 */
package com.misaria.impl.proxy.handler.proxy;

import com.misaria.impl.proxy.handler.proxy.exception.MisaRiaInvocationHandlerProxyException;
import com.misaria.impl.proxy.handler.proxy.helper.MisaRiaMethodToInvocationHandlerMapper;
import com.misaria.impl.proxy.util.MisaRiaProxyUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of java proxy {@link java.lang.reflect.InvocationHandler} which maps proxy methods one by one to
 * several {@link java.lang.reflect.InvocationHandler}. InvocationHandler for specific method is selected by invoked
 * method name, selection of invocationHandler is based on name.
 *
 * Mapping information is given in constructor {@link MisaRiaInvocationHandlerProxyImpl#MisaRiaInvocationHandlerProxyImpl}
 * in configuration parameter methodToInvocationHandlerMapperList. As invocationHandler executor for all unmapped (in
 * methodToInvocationHandlerMapperList) methods, can be used any {@link java.lang.reflect.InvocationHandler}
 * declared with method name equal "*" in configuration.
 */
public class MisaRiaInvocationHandlerProxyImpl implements InvocationHandler {

    /**
     * Read only by toString; routing uses the inner list built from it.
     */
    private List<MisaRiaMethodToInvocationHandlerMapper> methodToInvocationHandlerMapperList;

    /**
     * Filled once in the constructor in the same order as the configuration list, and only read
     * afterwards.
     */
    private List<InnerMethodToInvocationHandlerMapper> innerMethodToInvocationHandlerMapperList;

    /**
     *
     * @param methodToInvocationHandlerMapperList list with information how to map proxy methods to it wrapper.
     */
    public MisaRiaInvocationHandlerProxyImpl(List<MisaRiaMethodToInvocationHandlerMapper>
                                                    methodToInvocationHandlerMapperList) {
        this.methodToInvocationHandlerMapperList = methodToInvocationHandlerMapperList;
        // A null list aborts construction; an empty list is accepted, but then every invoke call
        // throws.
        if(methodToInvocationHandlerMapperList == null) {
            throw new MisaRiaInvocationHandlerProxyException("List<MisaRiaMethodToInvocationHandlerMapper> " +
                    "in MisaRiaInvocationHandlerProxyImpl constructor is null, can not read wrapper from it");
        }
        // Flat list of every name from every mapper, so the duplicate check below also catches a
        // name repeated inside a single mapper.
        List<String> methodNamesList = new LinkedList<String>();
        innerMethodToInvocationHandlerMapperList = new LinkedList<InnerMethodToInvocationHandlerMapper>();
        for(MisaRiaMethodToInvocationHandlerMapper misaRiaMethodToInvocationHandlerMapper:methodToInvocationHandlerMapperList) {
            List<String> methodNamesListFromConfiguration = MisaRiaProxyUtil.getListFromString(
                    misaRiaMethodToInvocationHandlerMapper.getMethodNames());
            methodNamesList.addAll(methodNamesListFromConfiguration);
            innerMethodToInvocationHandlerMapperList.add(new InnerMethodToInvocationHandlerMapper(
                    methodNamesListFromConfiguration, misaRiaMethodToInvocationHandlerMapper.getInvocationHandler()));
        }
        // Compares every pair in the flat list; for example, names [a, b] from one mapper and [b]
        // from another put b at indexes 1 and 2, which throws. A second "*" is rejected the same
        // way, so at most one fallback handler can exist.
        for(int i = 0; i < methodNamesList.size(); i++) {
            String methodName = methodNamesList.get(i);
            for(int j = 0; j < methodNamesList.size(); j++) {
                // Skipping j == i keeps each name from matching itself.
                if(j != i) {
                    if(methodName.equals(methodNamesList.get(j))) {
                        throw new MisaRiaInvocationHandlerProxyException("repeated method name definition in " +
                                "List<MisaRiaMethodToInvocationHandlerMapper> in MisaRiaInvocationHandlerProxyImpl " +
                                "constructor, repeated method name:" + methodName +
                                ", information configuration");
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Both handlers are looked up afresh on every call; nothing is cached between invocations.
        InvocationHandler invocationHandler = null;
        InvocationHandler invocationHandlerForAllMethod = null;
        // Matching uses the name alone, so overloads with different parameter types share one
        // handler. Object methods such as toString, equals and hashCode, which the JDK proxy also
        // passes here, need their own mapping or "*".
        String invokedMethodName = method.getName();
        boolean isMethodFound = false;
        for(InnerMethodToInvocationHandlerMapper innerMethodToInvocationHandlerMapper:innerMethodToInvocationHandlerMapperList) {
            List<String> methodNameList = innerMethodToInvocationHandlerMapper.getMethodNames();
            for(String methodName:methodNameList) {
                // Names are unique across mappers, so an exact match can occur in only one
                // mapping, and the search stops there.
                if(methodName.equals(invokedMethodName)) {
                    invocationHandler = innerMethodToInvocationHandlerMapper.getInvocationHandler();
                    isMethodFound = true;
                    break;
                } else {
                    // "*" is only noted while scanning and is used only when no exact match
                    // supplies a handler; for example, mappings [foo]->h1 and [*]->h2 send foo to
                    // h1 and bar to h2.
                    if(methodName.equals("*")) {
                        invocationHandlerForAllMethod = innerMethodToInvocationHandlerMapper.getInvocationHandler();
                    }
                }
            }
            if(isMethodFound)
                break;
        }
        // A matched mapping whose handler is null falls through to the "*" handler if one was seen
        // before the match, and otherwise throws.
        if(invocationHandler != null) {
            return invocationHandler.invoke(proxy, method, args);
        } else {
            if(invocationHandlerForAllMethod != null) {
                return invocationHandlerForAllMethod.invoke(proxy, method, args);
            }
        }
        // Because the exception is unchecked, the JDK proxy passes it to the caller as it is
        // rather than wrapping it in UndeclaredThrowableException.
        throw new MisaRiaInvocationHandlerProxyException("can not find invocation handler for method:" +
                invokedMethodName + " information List<MisaRiaMethodToInvocationHandlerMapper> in " +
                "MisaRiaInvocationHandlerProxyImpl constructor");
    }


    /**
     * Non-static inner class, so each instance also references its enclosing handler. It pairs the
     * parsed name list with the handler taken from one configuration mapper.
     */
    class InnerMethodToInvocationHandlerMapper {
        private List<String> methodNames;
        private InvocationHandler invocationHandler;

        InnerMethodToInvocationHandlerMapper(List<String> methodNames, InvocationHandler invocationHandler) {
            this.methodNames = methodNames;
            this.invocationHandler = invocationHandler;
        }

        public List<String> getMethodNames() {
            return methodNames;
        }

        public void setMethodNames(List<String> methodNames) {
            this.methodNames = methodNames;
        }

        public InvocationHandler getInvocationHandler() {
            return invocationHandler;
        }

        public void setInvocationHandler(InvocationHandler invocationHandler) {
            this.invocationHandler = invocationHandler;
        }

        @Override
        public String toString() {
            return "InnerMethodToInvocationHandlerMapper{" +
                    "methodNames=" + methodNames +
                    ", invocationHandler=" + invocationHandler +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "MisaRiaInvocationHandlerProxyImpl{" +
                "methodToInvocationHandlerMapperList=" + methodToInvocationHandlerMapperList +
                ", innerMethodToInvocationHandlerMapperList=" + innerMethodToInvocationHandlerMapperList +
                '}';
    }
}
