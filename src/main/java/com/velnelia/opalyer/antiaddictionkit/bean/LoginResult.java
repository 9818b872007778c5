/*
 * Holds one account's id, login name, password, verified age and login time; the password and the
 * time have setters, and the other fields are only read here.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

/**
 * A signed-in (or randomly created) account as the sign-in service returns it and the kit stores it.
 */
public class LoginResult {

    /**
     * The numeric account id, kept apart from loginName, which is the name the account signs in
     * with.
     */
    private long uid;
    private String loginName;
    private String loginPassword;
    /**
     * Age from the ID card; 0 while the account has no verified real name.
     */
    private int age;
    /**
     * SystemClock.elapsedRealtime of the login.
     */
    private long time;

    public long getUid() {
        return uid;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public int getAge() {
        return age;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
