/*
 * Plain data holder for one stored ECG capture, with an empty constructor, a constructor taking
 * every field in declaration order, and a getter and setter for each field. Band.saveEcg fills it
 * from the SDK's ECG result and stores 0 in the fields it has no reading for.
 */
package com.zallelin.test2025.model;

/** One stored ECG recording (table ECG_HISTORY_DATA, see EcgHistoryDataDao). */
public class EcgHistoryData {
    /**
     * Band stores the session email from QuavinorApi here.
     */
    private String userId;
    /**
     * Start of the capture as text, written by Band as yyyy-MM-dd HH:mm:ss.
     */
    private String time;
    /**
     * Band writes the rounded RMSSD in milliseconds here, or 0 when none was computed.
     */
    private int hrv;
    private int pressure;
    private int highBloodPressure;
    private int lowBloodPressure;
    /**
     * Beats per minute from the analysis; Band writes 0 when no rhythm was recognised.
     */
    private int heartRate;
    private int bloodValue;
    private int breathValue;
    private int moodValue;
    /**
     * A long: Band stores the capture's start in epoch milliseconds here, the same instant as
     * time.
     */
    private long fileName;
    /**
     * MAC of the saved band when the row was written, or empty when none was saved.
     */
    private String address;
    /**
     * Every raw sample joined by commas, e.g. "12,-3,40"; empty when the result had no samples.
     */
    private String arrayECGData;

    public EcgHistoryData() {
    }

    /**
     * Band passes 0 for pressure, both blood pressures, blood, breath and mood.
     */
    public EcgHistoryData(String userId, String time, int hrv, int pressure, int highBloodPressure,
                          int lowBloodPressure, int heartRate, int bloodValue, int breathValue,
                          int moodValue, long fileName, String address, String arrayECGData) {
        this.userId = userId;
        this.time = time;
        this.hrv = hrv;
        this.pressure = pressure;
        this.highBloodPressure = highBloodPressure;
        this.lowBloodPressure = lowBloodPressure;
        this.heartRate = heartRate;
        this.bloodValue = bloodValue;
        this.breathValue = breathValue;
        this.moodValue = moodValue;
        this.fileName = fileName;
        this.address = address;
        this.arrayECGData = arrayECGData;
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public int getHrv() { return hrv; }
    public void setHrv(int hrv) { this.hrv = hrv; }
    public int getPressure() { return pressure; }
    public void setPressure(int pressure) { this.pressure = pressure; }
    public int getHighBloodPressure() { return highBloodPressure; }
    public void setHighBloodPressure(int highBloodPressure) { this.highBloodPressure = highBloodPressure; }
    public int getLowBloodPressure() { return lowBloodPressure; }
    public void setLowBloodPressure(int lowBloodPressure) { this.lowBloodPressure = lowBloodPressure; }
    public int getHeartRate() { return heartRate; }
    public void setHeartRate(int heartRate) { this.heartRate = heartRate; }
    public int getBloodValue() { return bloodValue; }
    public void setBloodValue(int bloodValue) { this.bloodValue = bloodValue; }
    public int getBreathValue() { return breathValue; }
    public void setBreathValue(int breathValue) { this.breathValue = breathValue; }
    public int getMoodValue() { return moodValue; }
    public void setMoodValue(int moodValue) { this.moodValue = moodValue; }
    public long getFileName() { return fileName; }
    public void setFileName(long fileName) { this.fileName = fileName; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getArrayECGData() { return arrayECGData; }
    public void setArrayECGData(String arrayECGData) { this.arrayECGData = arrayECGData; }
}
