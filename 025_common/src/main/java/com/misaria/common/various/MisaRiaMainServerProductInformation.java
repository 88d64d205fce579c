/*
 * Serializable bean with four strings naming a product: name, code, version and commit number.
 * Setters store values as given and getters return them; all four are null until set and nothing
 * here checks their form. toString lists every field.
 */
package com.misaria.common.various;

import java.io.Serializable;

/**
 * Name, code name, version and commit of the main server's product, as shown by monitoring.
 */
public class MisaRiaMainServerProductInformation implements Serializable {

    /**
     * Java serialization checks this value when reading, so it must change if the fields change
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String code;
    private String version;
    /**
     * Kept as a string, so any form is stored without parsing.
     */
    private String commitNo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCommitNo() {
        return commitNo;
    }

    public void setCommitNo(String commitNo) {
        this.commitNo = commitNo;
    }

    @Override
    public String toString() {
        // Null fields print as 'null' inside quotes.
        return "MisaRiaMainServerProductInformation{" +
                "name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", version='" + version + '\'' +
                ", commitNo='" + commitNo + '\'' +
                '}';
    }
}
