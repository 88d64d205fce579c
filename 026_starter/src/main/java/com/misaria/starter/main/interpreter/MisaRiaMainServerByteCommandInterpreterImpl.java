/*
 * Maps each byte code to one manager call or a local action, then prints the manager's summary in
 * one common format and flushes. Codes that act on named microservices read a String[] from args
 * at a fixed index. Restart and start use index 1, because args[0] holds the configuration file
 * name there; the two stops use index 0. The quit codes print first and then hand their callback
 * to a new thread. Every other code runs on the caller's thread.
 */
package com.misaria.starter.main.interpreter;

import com.misaria.command.interpreter.bytes.main.MisaRiaMainServerByteCommandInterpreter;
import com.misaria.interfaces.function.MisaRiaCallbackFunction;
import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.MisaRiaMicroserviceStateDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.MisaRiaOperationOnMicroserviceSummary;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.detail.MisaRiaOperationOnMicroserviceStatusDetail;

import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Runs the console's commands, given by their byte codes, on the microservice process manager and
 * prints their outcome. Restart and safe restart are the same here: the manager's restart already
 * starts the new process before it stops the old one. Restore and the moves of requests between an
 * old and a new process have no operation in the manager and are reported as not supported.
 */
public class MisaRiaMainServerByteCommandInterpreterImpl implements MisaRiaMainServerByteCommandInterpreter {

    /**
     * The constructor supplies these and every command uses them. serverQuit and serverQuitForce
     * are the callbacks that codes 9 and 16 run.
     */
    private final MisaRiaMicroserviceProcessManager processManager;
    private final MisaRiaCallbackFunction serverQuit;
    private final MisaRiaCallbackFunction serverQuitForce;

    public MisaRiaMainServerByteCommandInterpreterImpl(MisaRiaMicroserviceProcessManager processManager,
                                                       MisaRiaCallbackFunction serverQuit,
                                                       MisaRiaCallbackFunction serverQuitForce) {
        this.processManager = processManager;
        this.serverQuit = serverQuit;
        this.serverQuitForce = serverQuitForce;
    }

    @Override
    public void doCommand(byte command, PrintStream out, Object[] args) {
        // 2 and 20 share one branch, as do 3 and 21. Any code not listed falls to the default and
        // is only reported, never thrown.
        switch (command) {
            case 17 -> show(out);
            case 9 -> quit(out, serverQuit, "serverQuit: the microservices and the main server are stopping");
            case 16 -> quit(out, serverQuitForce, "serverQuitForce: the microservices are stopped at once and the main server is stopping");
            case 2, 20 -> print(out, processManager.restartAllProcesses(out));
            case 3, 21 -> byNames(out, args, 1, names -> processManager.restartProcessesByNames(out, names));
            case 4 -> print(out, processManager.startAllNewProcesses(out));
            case 5 -> byNames(out, args, 1, names -> processManager.startNewProcessesByNames(out, names));
            // Only this stop passes a boolean (true) to the manager. The named and forced stops
            // take no such argument.
            case 7 -> print(out, processManager.stopAllProcesses(true, out));
            case 8 -> byNames(out, args, 0, names -> processManager.stopProcessesByNames(out, names));
            case 18 -> print(out, processManager.stopForceAllProcesses(out));
            case 19 -> byNames(out, args, 0, names -> processManager.stopForceProcessesByNames(out, names));
            case 22, 23 -> notSupported(out, "appRestore");
            case 24 -> notSupported(out, "appStartPercentMove");
            case 25 -> notSupported(out, "appAcceptNew");
            case 32 -> notSupported(out, "appAcceptNewSafe");
            case 33 -> notSupported(out, "appStopPercentMove");
            default -> out.println("unknown command code:" + command);
        }
        // This single flush covers every branch, including unknown and unsupported codes.
        out.flush();
    }

    private void show(PrintStream out) {
        processManager.printRunningProcessesSummary(out);
        // The running-process summary above is printed even when this map is null or empty, so "no
        // microservices configured" follows it.
        Map<String, MisaRiaMicroserviceStateDetail> states = processManager.getMisaRiaProcessInformationDetailMap();
        if (states == null || states.isEmpty()) {
            out.println("no microservices configured");
            return;
        }
        // The entries are copied into a TreeMap so the lines come sorted by name, e.g. "auth"
        // before "billing", whatever order the manager's map has.
        for (Map.Entry<String, MisaRiaMicroserviceStateDetail> entry : new TreeMap<>(states).entrySet()) {
            MisaRiaMicroserviceStateDetail detail = entry.getValue();
            // A null detail prints "state:null previous state:null" instead of failing. Activation
            // is asked of the manager by the entry's key.
            out.println("microservice:" + entry.getKey()
                    + " state:" + (detail == null ? null : detail.getCurrentMisaRiaProcessState())
                    + " previous state:" + (detail == null ? null : detail.getPreviousMisaRiaProcessState())
                    + " activated:" + processManager.isActivatedMicroservice(entry.getKey()));
        }
    }

    /**
     * The quit runs on its own thread so the session that asked for it still gets its answer.
     */
    private void quit(PrintStream out, MisaRiaCallbackFunction callback, String message) {
        out.println(message);
        out.flush();
        // The thread is started but not joined, so this method returns at once. The callback's
        // work, and any exception it throws, stay on that thread.
        Thread thread = new Thread(callback::call, "misaria-server-quit");
        thread.start();
    }

    private void byNames(PrintStream out, Object[] args, int index,
                         Function<String[], MisaRiaOperationOnMicroserviceSummary> operation) {
        // A null args, an array too short for the index, an element that is not a String[], or an
        // empty name array all stop before the manager is called. Example: code 8 with {new
        // String[]{"a"}} passes, while code 5 with the same args fails because index 1 is missing.
        if (args == null || args.length <= index || !(args[index] instanceof String[])
                || ((String[]) args[index]).length == 0) {
            out.println("no microservice names given");
            return;
        }
        print(out, operation.apply((String[]) args[index]));
    }

    private static void notSupported(PrintStream out, String command) {
        out.println("command " + command + " is not supported on this server");
    }

    /**
     * Empty and error are checked separately, so one summary can print both lines before its
     * per-microservice details.
     */
    private static void print(PrintStream out, MisaRiaOperationOnMicroserviceSummary summary) {
        if (summary == null) {
            out.println("the operation gave no summary");
            return;
        }
        if (Boolean.TRUE.equals(summary.getEmpty())) {
            out.println("nothing done: " + summary.getEmptyReason());
        }
        if (Boolean.TRUE.equals(summary.getError())) {
            out.println("error: " + summary.getThrowableAsString());
        }
        if (summary.getMisaRiaOperationOnProcessStatusDetailsList() != null) {
            for (MisaRiaOperationOnMicroserviceStatusDetail detail : summary.getMisaRiaOperationOnProcessStatusDetailsList()) {
                // A null executed flag counts as a failure, because Boolean.TRUE.equals(null) is
                // false.
                if (Boolean.TRUE.equals(detail.getExecutedCorrectly())) {
                    out.println("microservice:" + detail.getName() + " done");
                } else {
                    out.println("microservice:" + detail.getName() + " failed: " + detail.getErrorMessage());
                    if (detail.getThrowableAsString() != null) {
                        out.println(detail.getThrowableAsString());
                    }
                }
            }
        }
    }
}
