/*
 * Plain data holder for a remote user of the command entry point. It holds login details, the last
 * activity time, a DH secret key, the local and remote addresses of the connection and a system
 * user name. Every field starts as null, and the setters store values as given without checks.
 */
package com.misaria.impl.entrypoint.main.multiprocess.command.userproperty;

import java.util.Date;

import javax.crypto.SecretKey;

public class MisaRiaRemoteUserProperty {

    private String login;
    private String passwordAsMD5;
    /**
     * Stored by reference, so later changes to the Date that was passed in are visible here.
     */
    private Date lastActiveDate;
    /**
     * Holds the SecretKey object itself as passed to the setter.
     */
    private SecretKey secretDHKey;

    private String remoteIp;
    private String localIp;

    private String systemUserName;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPasswordAsMD5() {
        return passwordAsMD5;
    }

    public void setPasswordAsMD5(String passwordAsMD5) {
        this.passwordAsMD5 = passwordAsMD5;
    }

    public Date getLastActiveDate() {
        return lastActiveDate;
    }

    public void setLastActiveDate(Date lastActiveDate) {
        this.lastActiveDate = lastActiveDate;
    }

    public SecretKey getSecretDHKey() {
        return secretDHKey;
    }

    public void setSecretDHKey(SecretKey secretDHKey) {
        this.secretDHKey = secretDHKey;
    }


    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getSystemUserName() {
        return systemUserName;
    }

    public void setSystemUserName(String systemUserName) {
        this.systemUserName = systemUserName;
    }

    /**
     * Builds a single-line description of every field. Null fields appear as the text null.
     */
    @Override
    public String toString() {
        return "MisaRiaRemoteUserProperty{" +
                "login='" + login + '\'' +
                ", passwordAsMD5='" + passwordAsMD5 + '\'' +
                ", lastActiveDate=" + lastActiveDate +
                ", secretDHKey=" + secretDHKey +
                ", remoteIp='" + remoteIp + '\'' +
                ", localIp='" + localIp + '\'' +
                ", systemUserName='" + systemUserName + '\'' +
                '}';
    }
}
