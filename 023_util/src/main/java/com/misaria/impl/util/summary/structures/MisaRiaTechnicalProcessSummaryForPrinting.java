/*
 * A mutable bean holding a process name and pid as strings. Both stay null until set, and neither
 * setter checks its value.
 */
package com.misaria.impl.util.summary.structures;

/**
 * One running technical process as printed in the summary table: its name and pid.
 */
public class MisaRiaTechnicalProcessSummaryForPrinting {

    private String name;
    private String pid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
