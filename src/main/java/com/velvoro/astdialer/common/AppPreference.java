/*
 * Keeps the dialer's persistent state in one private SharedPreferences file: user and organisation
 * details, the current or last dialed call, a pending callback, daily counters, and recording and
 * campaign flags. One lazily created instance, obtained through getInstance, wraps the file. Each
 * value has a getter that returns a fixed default when its key is absent, and a setter that writes
 * that one key with apply(). Call timing works differently: setCallStarttime stamps a static
 * millisecond field, and setLastDialedDetails later turns that stamp into a formatted start time
 * and a duration in seconds, storing both with the connected flag cleared. setCallStarttime must
 * therefore run before setLastDialedDetails for the stored values to describe a real call.
 */
package com.velvoro.astdialer.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Every instance opens the same "DialPref" file, so a value written through any setter is seen by
 * the matching getter anywhere in the process.
 */
public class AppPreference {
    private final static String TAG = "velvoro";

    /**
     * Name of the preferences file; changing it starts from an empty file, so every getter falls
     * back to its default until values are written again.
     */
    final static String PREF_NAME = "DialPref";
    /**
     * The constants below are the storage keys, and their string values, not the constant names,
     * identify what is on disk. Changing a string leaves earlier stored values unreachable, and
     * the matching getter returns its default. Each key must keep one type: a key written with
     * putInt has to be read with getInt, since SharedPreferences throws ClassCastException when
     * the stored type differs.
     */
    final static String OWNUSER_NAME = "userName";
    final static String DIAL_NAME = "dial_name";
    final static String MOB_NR = "MobNr";
    final static String EXT_NR = "ExtNr";
    final static String DIAL_NUMBER = "dial_number";
    final static String DIAL_CAMPAIGN = "dial_campaign";
    final static String DIAL_CAMPAIGNID = "dial_campaignid";
    final static String DIAL_STATUS = "dial_status";
    final static String DIAL_COMMENTS = "dial_comments";
    final static String DIAL_STARTTIME = "dial_starttime";
    final static String DIAL_DIALID = "dial_dialid";
    final static String DIAL_SERVERID = "dial_serverid";
    final static String DIAL_SERVERID_AUTOINCR = "dial_serverid_autoincr";
    final static String DIAL_CONNECTED = "dial_connected";
    final static String DIAL_DURATION = "dial_duration";
    final static String DIAL_INFO1 = "dial_info1";
    final static String DIAL_INFO2 = "dial_info2";
    final static String DIAL_INFO3 = "dial_info3";
    final static String DIAL_INFO4 = "dial_info4";
    final static String DIAL_GLINK= "glink";
    final static String DIAL_CDIR = "direction";
    final static String CB_SERVERID = "cb_serverid";
    final static String CB_DIALID = "cb_dialid";
    final static String CB_NAME = "cb_name";
    final static String CB_NUMBER = "cb_number";
    final static String CB_CONNECTED = "cb_connected";
    final static String CB_COMMENTS = "cb_comments";
    final static String CB_DURATION = "cb_duration";
    final static String CB_STARTTIME = "cb_starttime";
    final static String GET_NEXTLEAD = "gn_lead";
    final static String STAT_CURDATE = "curDate";
    final static String STAT_DAYSUCC = "daySuccess";
    final static String STAT_DAYFAIL = "dayFail";
    final static String STAT_INCOMING  = "incoming";
    final static String STAT_SKIP = "skip";
    final static String USER_STATUS = "userStatus";
    final static String SET_REC = "SettingsRec";
    final static String ORG_NAME = "OrgName";
    final static String ORG_IP = "OrgIP";
    final static String ORG_1 = "Org1";
    final static String ORG_2 = "Org2";
    final static String INC_MOBNR = "IncMobNr";
    final static String INC_REC= "IncRec";
    final static String OUT_REC = "OutRec";
    final static String CAMP_RECSET = "CampRecSet";
    final static String CAMP_AUTODIAL = "CampAutoDial";
    final static String DIAL_SCR_ACTIVE = "DialScrActive";
    final static String INCOMING_DISPO = "IncDispo";
    /**
     * Single shared instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static AppPreference ourInstance;

    /**
     * Backing store opened once in the constructor; every getter and setter goes through it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Call start in epoch milliseconds, held only in this static field and never written to the
     * file. It is 0 until setCallStarttime runs and is lost when the process ends.
     */
    public static long lstarttime;

    /**
     * Returns the shared instance, creating it on first use; once it exists, the context argument
     * of later calls is not used.
     */
    public static AppPreference getInstance(Context context) {
        if (ourInstance == null) {
            // Only the application context is handed to the constructor, which uses it to open the
            // file and does not keep it.
            ourInstance = new AppPreference(context.getApplicationContext());
        }
        return ourInstance;
    }

    private AppPreference(Context context) {
        // MODE_PRIVATE limits the file to this app.
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * String getters like this one return an empty string when the key has never been written, so
     * an unset value looks the same as one set to empty text.
     */
    public String getownName()   {
        return sharedPreferences.getString(OWNUSER_NAME, "");
    }
    public void setownName(String text)  {
        // Every setter follows this pattern of edit, put one key, apply. apply() updates the
        // in-memory values at once, so an immediate get sees the new value, but the disk write
        // happens asynchronously and a failure is not reported to the caller.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(OWNUSER_NAME, text);
        editor.apply();
    }
    public String getDialUserName(){
        return sharedPreferences.getString(DIAL_NAME, "");
    }
    public void setDialUserName(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DIAL_NAME, text);
        editor.apply();
    }
    public String getMobNr(){
        return sharedPreferences.getString(MOB_NR, "");
    }
    public void setMobNr(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(MOB_NR, text);
        editor.apply();
    }
    public String getDialNumber(){
        return sharedPreferences.getString(DIAL_NUMBER, "");
    }
    public void setDialNumber(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DIAL_NUMBER, text);
        editor.apply();
    }
    public String getDialCampaign(){
        return sharedPreferences.getString(DIAL_CAMPAIGN, "");
    }
    public void setDialCampaign(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DIAL_CAMPAIGN, text);
        editor.apply();
    }

    public String getDialCampaignId(){
        return sharedPreferences.getString(DIAL_CAMPAIGNID, "");
    }
    public void setDialCampaignId(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DIAL_CAMPAIGNID, text);
        editor.apply();
    }
    /**
     * Integer getters return a boxed value; unset numeric ids read as 0.
     */
    public Integer getDialServerID(){
        return sharedPreferences.getInt(DIAL_SERVERID, 0);
    }
    /**
     * Setters taking Integer unbox the argument for putInt, so passing null throws
     * NullPointerException before anything is written.
     */
    public void setDialServerID(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DIAL_SERVERID, value);
        editor.apply();
    }

    public Integer getDialDialid(){
        return sharedPreferences.getInt(DIAL_DIALID, 0);
    }
    public void setDialDialid(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DIAL_DIALID, value);
        editor.apply();
    }
    /**
     * Reads false until set; setLastDialedDetails also writes false here.
     */
    public boolean getDialConnected(){
        return sharedPreferences.getBoolean(DIAL_CONNECTED, false);
    }
    public void setDialConnected(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DIAL_CONNECTED, value);
        editor.apply();
    }
    public String getDialComments(){
        return sharedPreferences.getString(DIAL_COMMENTS, "");
    }
    public void setDialComments(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DIAL_COMMENTS, text);
        editor.apply();
    }
    /**
     * When written by setLastDialedDetails, this holds local time as yyyy-MM-dd HH:mm:ss text.
     */
    public String getDialStarttime(){
        return sharedPreferences.getString(DIAL_STARTTIME, "");
    }
    public void setDialStarttime(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DIAL_STARTTIME, text);
        editor.apply();
    }
    /**
     * When written by setLastDialedDetails, this is whole seconds between setCallStarttime and
     * that call.
     */
    public Integer getDialDuration(){
        return sharedPreferences.getInt(DIAL_DURATION, 0);
    }
    public void setDialDuration(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DIAL_DURATION, value);
        editor.apply();
    }
    public String getDialInfo1(){
        return sharedPreferences.getString(DIAL_INFO1, "");
    }
    public void setDialInfo1(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DIAL_INFO1, text);
        editor.apply();
    }
    public String getDialInfo2(){
        return sharedPreferences.getString(DIAL_INFO2, "");
    }
    public void setDialInfo2(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DIAL_INFO2, text);
        editor.apply();
    }
    public String getDialInfo3(){
        return sharedPreferences.getString(DIAL_INFO3, "");
    }
    public void setDialInfo3(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DIAL_INFO3, text);
        editor.apply();
    }
    public String getDialInfo4(){
        return sharedPreferences.getString(DIAL_INFO4, "");
    }
    public void setDialInfo4(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DIAL_INFO4, text);
        editor.apply();
    }
    public String getDialglink(){
        return sharedPreferences.getString(DIAL_GLINK, "");
    }
    public void setDialglink(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DIAL_GLINK, text);
        editor.apply();
    }
    public String getCallDirection(){
        return sharedPreferences.getString(DIAL_CDIR,"");
    }
    public void setCallDirection(String value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DIAL_CDIR,value);
        editor.apply();
    }
    /**
     * Unlike the other ids, this counter defaults to 1 when unset.
     */
    public Integer getDial_ServerId_AutoIncr() {return sharedPreferences.getInt(DIAL_SERVERID_AUTOINCR, 1);}
    public void setDial_ServerId_AutoIncr(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DIAL_SERVERID_AUTOINCR, value);
        editor.apply();
    }
    //Statistics cur. date
    public String getStatCurDate(){
        // Returns a fixed slash-separated date string when nothing is stored, so a first read
        // never yields empty text; its format differs from the yyyy-MM-dd text
        // setLastDialedDetails produces.
        return sharedPreferences.getString(STAT_CURDATE,"1/1/2018");
    }
    public void setStatCurdate(String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(STAT_CURDATE, value);
        editor.apply();
    }
    //Statistics daysuccess
    public Integer getStatDaySucc(){
        return sharedPreferences.getInt(STAT_DAYSUCC, 0);
    }
    /**
     * Daily counters are plain stored integers: incrementing one takes a get followed by a set,
     * and nothing in this class resets them.
     */
    public void setStatDaysucc(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(STAT_DAYSUCC, value);
        editor.apply();
    }
    //Statistics dayFail
    public Integer getStatDayfail(){
        return sharedPreferences.getInt(STAT_DAYFAIL, 0);
    }
    public void setStatDayfail(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(STAT_DAYFAIL, value);
        editor.apply();
    }
    //Statistics skip
    public Integer getStatSkip(){
        return sharedPreferences.getInt(STAT_SKIP, 0);
    }
    /**
     * Setter for the value read by getStatSkip.
     */
    public void setSkip(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(STAT_SKIP, value);
        editor.apply();
    }
    //Statistics incoming
    public Integer getStatDayIncoming(){
        return sharedPreferences.getInt(STAT_INCOMING, 0);
    }
    public void setStatDayIncoming(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(STAT_INCOMING, value);
        editor.apply();
    }
    //CallBack
    public Integer getCBServerid(){
        return sharedPreferences.getInt(CB_SERVERID, 0);
    }
    public void setCBServerid(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CB_SERVERID, value);
        editor.apply();
    }
    public Integer getCBDialid(){
        return sharedPreferences.getInt(CB_DIALID, 0);
    }

    public void setCBDialid(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CB_DIALID, value);
        editor.apply();
    }
    public String getCBName()   {
        return sharedPreferences.getString(CB_NAME,"");
    }
    public void setCBName(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CB_NAME,text);
        editor.apply();
    }
    public String getCBNumber() {
        return sharedPreferences.getString(CB_NUMBER, "");
    }
    public void setCBNumber(String text){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CB_NUMBER, text);
        editor.apply();
    }
    public boolean getCBConnected() {
        return sharedPreferences.getBoolean(CB_CONNECTED,false);
    }
    public void setCBConnected(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(CB_CONNECTED, value);
        editor.apply();
    }
    public String getCBComments() {
        return sharedPreferences.getString(CB_COMMENTS, "");
    }
    public void setCBComments(String text){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CB_COMMENTS, text);
        editor.apply();
    }
    public Integer getCBDuration(){
        return sharedPreferences.getInt(CB_DURATION, 0);
    }
    public void setCBDuration(Integer value){
        SharedPreferences.Editor editor =  sharedPreferences.edit();
        editor.putInt(CB_DURATION, value);
        editor.apply();
    }
    public String getCBStarttime(){
        return sharedPreferences.getString(CB_STARTTIME,"");
    }
    public void setCBStarttime(String text){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CB_STARTTIME, text);
        editor.apply();
    }

    /**
     * Defaults to 2 rather than 0 when unset.
     */
    public Integer getNextLead(){
        return sharedPreferences.getInt(GET_NEXTLEAD, 2);
    }
    public void setNextLead(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(GET_NEXTLEAD, value);
        editor.apply();
    }
    public Integer getUserStatus(){
        return sharedPreferences.getInt(USER_STATUS, 0);
    }
    public void setUserStatus(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(USER_STATUS, value);
        editor.apply();
    }
    /**
     * Also defaults to 2 when unset.
     */
    public Integer getSetRec(){
        return sharedPreferences.getInt(SET_REC, 2);
    }
    public void setSetRec(Integer value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SET_REC, value);
        editor.apply();
    }
    public String getOrgName(){
        return sharedPreferences.getString(ORG_NAME, "");
    }
    public void setOrgName(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ORG_NAME, text);
        editor.apply();
    }
    public String getOrgIp(){
        return sharedPreferences.getString(ORG_IP, "");
    }
    public void setOrgIp(String text)  {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ORG_IP, text);
        editor.apply();
    }
    public String getOrg1()   {
        return sharedPreferences.getString(ORG_1, "");
    }
    public void setOrg1(String text)  {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ORG_1, text);
        editor.apply();
    }
    public String getOrg2() {
        return sharedPreferences.getString(ORG_2, "");
    }
    public void setOrg2(String text)  {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ORG_2, text);
        editor.apply();
    }
    public String getDialIncNr()  {
        return sharedPreferences.getString(INC_MOBNR, "");
    }
    public void setDialIncNr(String text) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(INC_MOBNR, text);
        editor.apply();
    }
    /**
     * Although the return type is the Boolean wrapper, the value is never null here, since
     * getBoolean supplies false when the key is missing.
     */
    public Boolean getIncomingRecording() {
        return sharedPreferences.getBoolean(INC_REC, false);
    }
    /**
     * Passing null fails when it is unboxed for putBoolean, throwing NullPointerException; the
     * same holds for every Boolean setter below.
     */
    public void setIncomingRecording(Boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(INC_REC, value);
        editor.apply();
    }
    public Boolean getOutgoingRecording() {
        return sharedPreferences.getBoolean(OUT_REC, false);
    }
    public void setOutgoingRecording(Boolean value) {
        SharedPreferences.Editor editor  = sharedPreferences.edit();
        editor.putBoolean(OUT_REC, value);
        editor.apply();
    }

    /**
     * Takes and returns a primitive int, so unlike the Integer setters, null cannot be passed.
     */
    public int getDialStatus() {return  sharedPreferences.getInt(DIAL_STATUS, 0);}
    public void setDialStatus(int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DIAL_STATUS, value);
        editor.apply();
    }
    public Boolean getCampRecSetting() {return sharedPreferences.getBoolean(CAMP_RECSET, false);}
    public void setCampRecSetting(Boolean value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(CAMP_RECSET, value);
        editor.apply();
    }
    /**
     * Defaults to 3 when unset, the only key with that default.
     */
    public Integer getCampAutodial() {
        return sharedPreferences.getInt(CAMP_AUTODIAL, 3);
    }
    public void setCampAutodial(Integer value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CAMP_AUTODIAL, value);
        editor.apply();
    }
    public Boolean getDialScreenActive() {
        return sharedPreferences.getBoolean(DIAL_SCR_ACTIVE, false);
    }
    public void setDialScreenActive(Boolean value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DIAL_SCR_ACTIVE, value);
        editor.apply();
    }
    public Boolean getIsIncomingDispo(){
        return sharedPreferences.getBoolean(INCOMING_DISPO, false);
    }
    public void setIsIncomingDispo(Boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(INCOMING_DISPO, value);
        editor.apply();
    }


    //Calculate dialed duration
    public void setCallStarttime() {
        // Stamps the wall-clock start of a call; only the static field changes, and nothing is
        // written to the file.
        AppPreference.lstarttime = System.currentTimeMillis();
    }
    /**
     * Turns the stamp from setCallStarttime into stored call details: start-time text, a
     * whole-second duration and connected set to false. If setCallStarttime never ran in this
     * process, the stamp is 0. The duration then becomes the seconds since the epoch, and the
     * start time formats as the epoch in local time.
     */
    public void setLastDialedDetails()  {
        // Elapsed time comes from wall-clock readings, so a clock adjustment between the two calls
        // shifts it and can make it negative.
        final long diff = System.currentTimeMillis() - AppPreference.lstarttime;
        // Integer division truncates: a diff of 65,999 ms stores 65 seconds, and anything under
        // 1,000 ms stores 0.
        int duration = (int) (diff / 1000);
        final Date callStartTime = new Date(AppPreference.lstarttime);
        // HH gives a 24-hour clock, so a call started at 3 pm is stored with hour 15; a new
        // formatter is built on every call.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The start time is rendered in the device's default zone, and the stored text carries no
        // offset.
        dateFormat.setTimeZone(TimeZone.getDefault());
        final String callStartTimeAsText = dateFormat.format(callStartTime);
        // These three writes go through the instance held in Common.appPreference rather than this
        // object, which relies on that field being non-null. Any AppPreference instance uses the
        // same "DialPref" file, so the values land where this class's getters read them.
        Common.appPreference.setDialStarttime(callStartTimeAsText);
        Common.appPreference.setDialDuration(duration);
        // Clears the connected flag together with the stored timing, so a later getDialConnected
        // reads false.
        Common.appPreference.setDialConnected(false);
    }




}
