package com.misaria.command.interpreter.information.main.http;

import com.misaria.command.interpreter.information.function.http.result.MisaRiaInformationHttpCommandInterpreterFunctionResult;

import java.util.Properties;

/**
 * Answers the read-only information requests of the main server's HTTP information entry point.
 */
public interface MisaRiaMainServerInformationHttpCommandInterpreter {

    /**
     * method and uri come from the request line, headers and body from the request (body is null
     * when the request carried none).
     */
    MisaRiaInformationHttpCommandInterpreterFunctionResult doCommand(String method, String uri, Properties headers, String body);
}
