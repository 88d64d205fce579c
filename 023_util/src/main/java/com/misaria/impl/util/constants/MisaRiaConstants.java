package com.misaria.impl.util.constants;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class MisaRiaConstants {

    public static final String SYSTEM_FILE_SEP = File.separator;

    public static final String SYSTEM_LINE_SEP = System.lineSeparator();

    /**
     * Its text names directories, so the pattern holds no ':' or '/'.
     */
    public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    /**
     * The size of one part of an uploaded microservice archive: part n starts at n times this.
     */
    public static final int ZIP_FILE_CHUNK_SIZE = 1024 * 1024;

    /**
     * On the community version, at most this many microservices run at once.
     */
    public static final int MAX_APP = 8;

    public static final String[] CONSOLE_COMMANDS = {
            "help", "show", "quit", "bye", "logout",
            "serverQuit", "serverQuitForce",
            "appStart", "appStop", "appStopForce", "appRestart", "appRestartSafe", "appRestore",
            "appStartPercentMove", "appStopPercentMove", "appAcceptNew", "appAcceptNewSafe"
    };

    public static final String[] CONSOLE_COMMANDS_DESCRIPTION = {
            "prints the commands with their descriptions (also: ?)",
            "shows the microservices and their state",
            "ends this session",
            "ends this session",
            "ends this session",
            "stops all microservices and the main server",
            "stops all microservices at once and the main server",
            "starts all microservices, or the given ones: appStart name1,name2",
            "stops all microservices, or the given ones: appStop name1,name2",
            "stops at once all microservices, or the given ones: appStopForce name1,name2",
            "restarts all microservices, or the given ones: appRestart name1,name2",
            "restarts all microservices, or the given ones, one port after the other: appRestartSafe name1,name2",
            "restores the microservices from their archive: appRestore version, or appRestore name1,name2 version",
            "moves the given percent of requests to the new process of a microservice: appStartPercentMove name percent",
            "stops moving requests to the new process of a microservice: appStopPercentMove name",
            "sends all new requests to the new process of a microservice: appAcceptNew name",
            "sends all new requests to the new process of a microservice once it answers: appAcceptNewSafe name"
    };

    private MisaRiaConstants() {
    }
}
