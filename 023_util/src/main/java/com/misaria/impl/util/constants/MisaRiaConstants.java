/*
 * Holds process-wide constants: platform separators, a time-stamp format whose underscore-joined,
 * zero-padded fields run from year to second on a 24-hour clock so its text sorts in time order,
 * an upload chunk size of 1024 * 1024 = 1,048,576 bytes so part 3 starts at byte 3,145,728, the
 * community limit of running microservices and the console command table. The class only holds
 * static fields and cannot be instantiated.
 */
package com.misaria.impl.util.constants;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class MisaRiaConstants {

    /**
     * Platform-dependent: '\' on Windows and '/' elsewhere, for building paths as strings.
     */
    public static final String SYSTEM_FILE_SEP = File.separator;

    /**
     * Taken once at class load from System.lineSeparator, so '\r\n' on Windows and '\n' elsewhere.
     */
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

    /**
     * Parallel to CONSOLE_COMMANDS_DESCRIPTION: the text at index i belongs to the command at
     * index i, 17 entries each, so a new command needs its text at the same position.
     */
    public static final String[] CONSOLE_COMMANDS = {
            "help", "show", "quit", "bye", "logout",
            "serverQuit", "serverQuitForce",
            "appStart", "appStop", "appStopForce", "appRestart", "appRestartSafe", "appRestore",
            "appStartPercentMove", "appStopPercentMove", "appAcceptNew", "appAcceptNewSafe"
    };

    /**
     * quit, bye and logout share one text; the last five entries mark their commands as not
     * supported here.
     */
    public static final String[] CONSOLE_COMMANDS_DESCRIPTION = {
            "prints the commands with their descriptions (also: ?)",
            "prints the running microservices with their ports, and the state of each configured microservice",
            "ends this session",
            "ends this session",
            "ends this session",
            "stops all microservices and the main server",
            "stops all microservices at once and the main server",
            "starts all configured microservices that are not running, or the given ones: appStart name1 name2",
            "stops all running microservices, or the given ones: appStop name1 name2",
            "stops at once (kills) all running microservices, or the given ones: appStopForce name1 name2",
            "restarts all running microservices, or the given ones, without a gap: a new process starts on the other ports and takes the requests before the old one stops: appRestart name1 name2",
            "the same as appRestart on this server: appRestartSafe name1 name2",
            "not supported on this server (restore of microservices from their archive)",
            "not supported on this server (moving a percent of requests to a new process of a microservice)",
            "not supported on this server (stopping a move of requests to a new process of a microservice)",
            "not supported on this server (sending all new requests to a new process of a microservice)",
            "not supported on this server (sending all new requests to a new process of a microservice once it answers)"
    };

    private MisaRiaConstants() {
    }
}
