/*
 * Builds a process manager as a JDK dynamic proxy, so every interface method goes to one handler.
 * The handler flattens the call's arguments into a list of names, appends the method name and
 * those names to calls, and picks its answer from the method's return type or name. Tests read
 * calls to check which operations ran in which order, and fill states to control what the
 * state-map lookup returns.
 */
package com.misaria.starter.main.interpreter;

import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.MisaRiaMicroserviceStateDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.MisaRiaOperationOnMicroserviceSummary;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.detail.MisaRiaOperationOnMicroserviceStatusDetail;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test double of the process manager: records each call as "method names..." and answers every
 * operation with a summary of one successful detail per given name.
 */
final class RecordingProcessManager {

    final List<String> calls = new ArrayList<>();
    final Map<String, MisaRiaMicroserviceStateDetail> states = new HashMap<>();
    final MisaRiaMicroserviceProcessManager manager;

    RecordingProcessManager() {
        manager = (MisaRiaMicroserviceProcessManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MisaRiaMicroserviceProcessManager.class}, (proxy, method, args) -> {
                    // String[] arguments, such as varargs names, are spread into separate names,
                    // and other non-null arguments become their String.valueOf text. PrintStream
                    // arguments are left out so the output stream never shows in the record: a
                    // call with a stream and the names a and b is recorded as the method name
                    // followed by "a b".
                    List<String> names = new ArrayList<>();
                    if (args != null) {
                        for (Object arg : args) {
                            if (arg instanceof String[]) {
                                names.addAll(Arrays.asList((String[]) arg));
                            } else if (arg != null && !(arg instanceof PrintStream)) {
                                names.add(String.valueOf(arg));
                            }
                        }
                    }
                    // trim drops the trailing space when the call carried no names.
                    calls.add((method.getName() + " " + String.join(" ", names)).trim());
                    if (method.getReturnType() == MisaRiaOperationOnMicroserviceSummary.class) {
                        // One successful detail is built per recorded name, so a call for a and b
                        // yields two details named a and b; a non-name argument such as a number
                        // gets a detail too.
                        MisaRiaOperationOnMicroserviceSummary summary = new MisaRiaOperationOnMicroserviceSummary();
                        List<MisaRiaOperationOnMicroserviceStatusDetail> details = new ArrayList<>();
                        for (String name : names) {
                            MisaRiaOperationOnMicroserviceStatusDetail detail = new MisaRiaOperationOnMicroserviceStatusDetail();
                            detail.setName(name);
                            detail.setExecutedCorrectly(Boolean.TRUE);
                            details.add(detail);
                        }
                        summary.setMisaRiaOperationOnProcessStatusDetailsList(details);
                        return summary;
                    }
                    if (method.getReturnType() == boolean.class) {
                        // A proxy must return a boxed value for a primitive return type;
                        // Boolean.TRUE makes every boolean query answer true.
                        return Boolean.TRUE;
                    }
                    if (method.getName().equals("getMisaRiaProcessInformationDetailMap")) {
                        // Returns the live states map, so entries a test puts in after
                        // construction are visible.
                        return states;
                    }
                    // Every other method answers null.
                    return null;
                });
    }
}
