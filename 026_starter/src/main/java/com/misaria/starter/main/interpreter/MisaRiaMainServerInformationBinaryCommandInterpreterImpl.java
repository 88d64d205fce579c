/*
 * Checks the command's type, reads the current environment state once, and passes it with the
 * command to the shared path lookup. The returned object is whatever part the lookup found,
 * including a null held in the state. A command that is not a String and an unknown path both
 * return null. Only the printed line tells them apart from a null that was found.
 */
package com.misaria.starter.main.interpreter;

import com.misaria.command.interpreter.information.main.binary.MisaRiaMainServerInformationBinaryCommandInterpreter;
import com.misaria.interfaces.manager.monitoring.MisaRiaMonitoringManager;

import java.io.PrintStream;
import java.util.Map;

/**
 * Answers the binary information entry point from the monitoring manager's environment state. The
 * command is a String path of the state's map keys ("MAIN_SERVER/RUNTIME/memory"); null or "" asks
 * for the whole state. The answer is the part found (maps of serializable values), or null, with
 * the reason printed, when the command is not a String or the path holds nothing.
 */
public class MisaRiaMainServerInformationBinaryCommandInterpreterImpl implements MisaRiaMainServerInformationBinaryCommandInterpreter {

    private final MisaRiaMonitoringManager monitoringManager;

    public MisaRiaMainServerInformationBinaryCommandInterpreterImpl(MisaRiaMonitoringManager monitoringManager) {
        this.monitoringManager = monitoringManager;
    }

    @Override
    public Object doCommand(Object command, PrintStream out) {
        // A null command passes this check. The cast below then gives a null path, and the lookup
        // returns the whole state.
        if (command != null && !(command instanceof String)) {
            out.println("unsupported information command:" + command.getClass().getName()
                    + ", send a String path such as MAIN_SERVER/RUNTIME or an empty one for the whole state");
            return null;
        }
        Map<?, ?> state = monitoringManager.getAllEnvironmentState();
        Object part = MisaRiaEnvironmentStatePath.find(state, (String) command);
        // The identity comparison with the sentinel keeps a stored null distinct from a missing
        // path.
        if (part == MisaRiaEnvironmentStatePath.NOT_FOUND) {
            out.println("no information at path:" + command);
            return null;
        }
        return part;
    }
}
