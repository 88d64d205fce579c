/*
 * Every answer is built by one helper, which gives it a fresh empty header set. The status is
 * chosen from the method, then the state, then the path lookup, in that order. Error bodies are
 * one-entry maps under the key "error". A found part, or the whole state in the failed-refresh
 * case, is returned as is for the caller to encode.
 */
package com.misaria.starter.main.interpreter;

import com.misaria.command.interpreter.information.function.http.result.MisaRiaInformationHttpCommandInterpreterFunctionResult;
import com.misaria.command.interpreter.information.main.http.MisaRiaMainServerInformationHttpCommandInterpreter;
import com.misaria.impl.util.http.MisaRiaHttpResponseStatus;
import com.misaria.interfaces.manager.monitoring.MisaRiaMonitoringManager;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * Answers GET requests of the information HTTP entry point from the monitoring manager's
 * environment state: "/" is the whole state, "/MAIN_SERVER/RUNTIME/memory" a part of it by its map
 * keys. An unknown path is 404, a method other than GET 405, and a state that holds only the
 * monitoring's ERROR entry (its last refresh failed) is 500 with that entry.
 */
public class MisaRiaMainServerInformationHttpCommandInterpreterImpl implements MisaRiaMainServerInformationHttpCommandInterpreter {

    private final MisaRiaMonitoringManager monitoringManager;

    public MisaRiaMainServerInformationHttpCommandInterpreterImpl(MisaRiaMonitoringManager monitoringManager) {
        this.monitoringManager = monitoringManager;
    }

    @Override
    public MisaRiaInformationHttpCommandInterpreterFunctionResult doCommand(String method, String uri, Properties headers, String body) {
        // The method is checked before the state is read, so a POST never touches the monitoring
        // manager. The comparison is case-sensitive, so "get" also gets 405.
        if (!"GET".equals(method)) {
            return result(MisaRiaHttpResponseStatus.HTTP_405_METHOD_NOT_ALLOWED, error("only GET is allowed"));
        }
        Map<?, ?> state = monitoringManager.getAllEnvironmentState();
        // Both conditions are needed: size one and the ERROR key. A state with ERROR beside other
        // entries is served normally, and its ERROR part is reachable at "/ERROR".
        if (state.size() == 1 && state.containsKey("ERROR")) {
            return result(MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR, state);
        }
        // The whole uri is used as the path. "/" splits into no keys and returns the whole state.
        Object part = MisaRiaEnvironmentStatePath.find(state, uri);
        if (part == MisaRiaEnvironmentStatePath.NOT_FOUND) {
            return result(MisaRiaHttpResponseStatus.HTTP_404_NOT_FOUND, error("no information at path:" + uri));
        }
        return result(MisaRiaHttpResponseStatus.HTTP_200_OK, part);
    }

    /**
     * Wraps the message in a one-entry map under "error" so error bodies have the same map shape
     * as state parts.
     */
    private static Map<String, String> error(String message) {
        return Collections.singletonMap("error", message);
    }

    private static MisaRiaInformationHttpCommandInterpreterFunctionResult result(MisaRiaHttpResponseStatus status, Object resultObject) {
        MisaRiaInformationHttpCommandInterpreterFunctionResult result = new MisaRiaInformationHttpCommandInterpreterFunctionResult();
        result.setResponseStatus(status);
        result.setResponseHeaders(new Properties());
        result.setResultObject(resultObject);
        return result;
    }
}
