/*
 * Carries one unsent report: its row id, game id, type and report text. id and type are ints, so
 * an unset bean reads 0 for both. gameId has a setter but no getter.
 */
package com.yh.crashsdk.bean;

/**
 * failedInfo表的一行: a report that could not be sent.
 */
public class FailedInfoBean {
    private int id;
    private String gameId;
    private int type;
    private String failedInfo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFailedInfo() {
        return failedInfo;
    }

    public void setFailedInfo(String failedInfo) {
        this.failedInfo = failedInfo;
    }
}
