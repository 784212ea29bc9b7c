/*
 * Holds app-wide static state and helpers for a dialer client. initConnections fills the shared
 * appPreference and dbManager that most other methods read, so it must run before them. Events are
 * stamped with local time and written to the events table through DBManager, and an upload task
 * follows when a network is up. Server addresses and FTP credentials are built from organisation
 * values in preferences, daily call counters are kept in preferences, and helpers move or purge
 * files under the external-storage folders defined here.
 */
package com.velvoro.astdialer.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.velvoro.astdialer.data.Dispo;
import com.velvoro.astdialer.services.SrvrUploadEvents;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Common {

	public static final int USER_NONE = 0;
	public static final int USER_LOGIN = 1;
	public static final int USER_LOGOUT = 2;
	public static final int USER_PAUSE = 3;
	public static final int USER_BREAK = 4;
	public static final int USER_CALL = 5;
	public static final int USER_CAMP = 6;
	public static final int USER_DISPO = 7;
	public static final int USER_RESUME = 8;
	
	/**
	 * Lead outcomes read by updateStats; LEAD_SKIPPED and LEAD_GETNO share the value 3, so a
	 * status of 3 is counted as a skip.
	 */
	public static final int LEAD_NIL = 0;
	public static final int LEAD_CONNECTED = 1;
	public static final int LEAD_NOTCONNECTED = 2;
	public static final int LEAD_SKIPPED = 3;
	public static final int LEAD_GETNO = 3;
	public static final int LEAD_INCOMING = 4;
	
	public static final String CDIR_IN = "in";
	public static final String CDIR_OUT = "out";
		
	public static final int GET_NOLEAD = 1;
	public static final int GET_NEXTLEAD = 2;
	public static final int LEAD_FRESH_STATUS = 0;
	public static final int LEAD_MOQ = 2;
	
	/**
	 * Sync states stored in the syncstatus column; DBManager queries compare against the literals
	 * 0, 1 and 2, so these values must stay in step with them.
	 */
	public static final int SYNC_FRESH = 0;
	public static final int SYNC_WAIT_UPLOAD = 1;
	public static final int SYNC_UPLOADED = 2;
	
	public static final String ASTSRVR_ADDR = "api.dialer.example/Acmetel_API";
	public static final int ERR_POOR_INTERNET = 991;

	/**
	 * Callback flags stored in the callback column; DBManager selects scheduled callbacks with
	 * CALLBACK = 2, which is CB_YES.
	 */
	public static final int CB_NO = 1;
	public static final int CB_YES = 2;

	public static final int level = 0;
	
	/**
	 * Resolved once at class load from the external storage path; the sibling folders below are
	 * fixed subfolders of it.
	 */
	public static final String APP_STORAGE_LOCATION = Environment.getExternalStorageDirectory().getPath() + "/astDialer";
	public static final String CR_LOCATION = APP_STORAGE_LOCATION + "/CR";
	public static final String CRTOFTP_LOCATION = APP_STORAGE_LOCATION + "/CRToFtp";
	public static final String CRFTPED_LOCATION = APP_STORAGE_LOCATION + "/CRFtped";
	public static final String CL_LOCATION = APP_STORAGE_LOCATION + "/CL";
	public static final String CLTOFTP_LOCATION = APP_STORAGE_LOCATION + "/CLToFtp";
	public static final String CLFTPED_LOCATION = APP_STORAGE_LOCATION + "/CLFtped";
	
	public static final String FTP_REC_LOCATION = "Recordings/";
	public static final String FTP_CALLLOG_LOCATION = "CallLogs/";
	public static final String FTP_LOCLOG_LOCATION = "LocationLogs/";
	
	public final static String TAG = "dialer";

	public static List<String> campaigns = new ArrayList<String>();
	public static List<Integer> campaignAutodial = new ArrayList<Integer>();
	public static List<String> campaignId = new ArrayList<String>();
	public static List<Boolean> campaignIncomingRecording = new ArrayList<Boolean>();
	public static List<Boolean> campaignOutgoingRecording = new ArrayList<Boolean>();
	public static AppPreference appPreference;
	public static ArrayList<Dispo> cdispo = new ArrayList<Dispo>();
	public static ArrayList<Dispo> ncdispo = new ArrayList<Dispo>();
	public static DBManager dbManager;
	public static String app_ver;
	/**
	 * Must run before any method that touches appPreference or dbManager, since both are static
	 * and start null. The database is opened here, so dbManager is ready for queries at once; if
	 * the package lookup fails, app_ver stays null and only the error is logged.
	 */
	public static void initConnections(Context context){
		appPreference = AppPreference.getInstance(context);
		dbManager = new DBManager(context);
		dbManager.open();
	    try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app_ver = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
	}
	/**
	 * Wi-Fi is checked first, then mobile; a network type the device lacks gives null and is
	 * skipped.
	 */
	public static boolean isInternetConnected(Context ctx) {
		ConnectivityManager connectivityMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectivityMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifi != null && wifi.isConnected())
			return true;
		else if (mobile != null && mobile.isConnected())
			return true;

        // Shown on every failed check, so each caller that finds no network also shows this
        // message to the user.
        Toast.makeText(ctx,"No/Poor Internet Connectivity. Please inform Teamlead!",Toast.LENGTH_LONG).show();
		return false;
	}
	
	/**
	 * Uses the default time zone; DateFormat.format accepts a Number and treats it as epoch
	 * milliseconds, so a null argument throws.
	 */
	public static String getStringDateTimeFromMilliseconds(Long milliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(milliseconds);
   	}
	
	/**
	 * "EEEE" gives the full weekday name in the default locale, for example Monday in English.
	 */
	public static String getCurrentDateOfWeek() {
    	Date dte = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat( "EEEE" );
        return sdf.format(dte);
   	}
    
    /**
     * Moves the file by renaming rather than copying, keeping its name. The target directory is
     * created first if absent. False when the rename fails and the file stays in place.
     */
    public static boolean copyFile(File file, String location) {
		try {
			File fl = new File(location);
			if(! fl.exists())
				fl.mkdirs();
		
			return file.renameTo(new File(location + "/" + file.getName() ));
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
			return false;
		}
	}
    
    /**
     * The event row is stored before connectivity is checked, so it is kept as waiting for upload
     * even offline and a later upload can send it. When online, each call starts a new
     * SrvrUploadEvents task.
     */
    public static void saveandUploadEvent(Context ctx, Integer evnt, String addinfo){
    	Date dte = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	sdf.setTimeZone(TimeZone.getDefault());
		String datetime = sdf.format(dte);    	
    	dbManager.insertevent(appPreference.getownName(), evnt, datetime, addinfo);
    	if(isInternetConnected(ctx)) {
    			SrvrUploadEvents srvrUploadEvents = new SrvrUploadEvents(dbManager);
    			srvrUploadEvents.execute();
    	}
    		
    }
    /**
     * Stores the same row as saveandUploadEvent but starts no upload and needs no Context, so no
     * connectivity toast can appear.
     */
    public static void saveEvent(Integer evnt, String addinfo){
    	Date dte = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	sdf.setTimeZone(TimeZone.getDefault());
		String datetime = sdf.format(dte);    	
    	dbManager.insertevent(appPreference.getownName(), evnt, datetime, addinfo);
    		
    }
    
    public static void createLogFile(){    	
    }
    
	public static void writeLogToFile(int lvl, String tag, String msg){
		
	}

	/**
	 * Built on each call from preference values, so a change to the organisation IP or name
	 * applies to the next request.
	 */
	public static String get_API_SRVR_ADDR(){
		return appPreference.getOrgIp() + "/Acmetel-"+appPreference.getOrgName() + "_API";
	}

	public static String get_FTP_SRVR_ADDR(){
		return  appPreference.getOrgIp();
	}
	public static String get_FTP_USERNAME() {return "acmetel-"+appPreference.getOrgName();}
	public static String get_FTP_PASSWORD() {return "FTP_PASSWORD_PREFIX"+appPreference.getOrg1()+"@"+appPreference.getOrgName()+appPreference.getOrg2();}
	public static String get_FTP_ROOT() {return "files";}
	public static String get_FTP_ORG() {return appPreference.getOrgName();}

		/**
		 * The result is the address, then " MAC=", then the MAC text. Each MAC byte becomes two
		 * upper-case hex digits and a colon, so bytes 0x0a and 0xff give "0A:FF:" with a trailing
		 * colon; with no hardware address the MAC part is empty.
		 */
		public static String getIPAddress(boolean useIPv4) {
	    String macAddr ="" ;
	    String sAddr = "";
	    try {
	        // the MAC address is taken from the first interface only
	        Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
	        if (interfaces.hasNext()) {
	            NetworkInterface intf = interfaces.next();
	            if(intf.getHardwareAddress() != null)
	            {
	                for(int i=0; i<intf.getHardwareAddress().length; i++)
	                {
	                    String st=Integer.toHexString(intf.getHardwareAddress()[i] & 0xFF);
	                    if(st.length()==1)
	                        st="0"+st;
	                    macAddr += st.toUpperCase()+ ":";
	                }
	            }
	        }
	    } catch (SocketException e) {
	        e.printStackTrace();
	    }

	    try {
	        String ipAddr = "";
	        // Returns on the first non-loopback address of the requested family, scanning
	        // interfaces and their addresses in enumeration order.
	        List<NetworkInterface> allInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : allInterfaces) {
	            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	            for (InetAddress addr : addrs) {
	                if (!addr.isLoopbackAddress()) {
	                    sAddr = addr.getHostAddress();
	                    // IPv6 text always contains a colon and IPv4 text never does, which is
	                    // what separates the two families here.
	                    boolean isIPv4 = sAddr.indexOf(':')<0;

	                    if (useIPv4) {
	                        if (isIPv4) {
	                            ipAddr = sAddr + " MAC="+macAddr;
	                            return ipAddr;
	                        }
	                    } else {
	                        if (!isIPv4) {
	                            int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
	                            // For example "fe80::1%wlan0" becomes "FE80::1".
	                            ipAddr = delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
	                            ipAddr += (" MAC="+macAddr);
	                            return ipAddr;
	                        }
	                    }
	                }
	            }
	        }
	    } catch (SocketException e) {
	        e.printStackTrace();
	    } catch (Exception ignored) { } // for now eat exceptions
	    // Reached when no address of the requested family exists; sAddr then holds the last
	    // non-loopback address seen of either family, or is empty if there was none.
	    return sAddr + " MAC=" + macAddr;
	}
	
	/**
	 * Daily counters live in preferences next to the date they belong to, stored as a dd/MM/yyyy
	 * string.
	 */
	public static void updateStats(int leadStatus, int incomecallcnt, int transid ){
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		String strCurDate =appPreference.getStatCurDate();
		int succ = 0;
		int fail = 0;
		int skip = 0;
		int income = 0;
		try {
			Date dfCurDate = sdf.parse(strCurDate);
			Date dtCurDate = new Date();
			String freshDate = sdf.format(dtCurDate);

			// On a new day the counters restart and hold only this call's outcome; for a connected
			// lead they become 1, 0, 0, 0, and the stored date moves to today.
			if( !freshDate.equals(strCurDate)) {
				appPreference.setStatCurdate(freshDate);
				if( leadStatus == LEAD_CONNECTED) succ =  1; else succ = 0;
				if( leadStatus == LEAD_NOTCONNECTED) fail =  1; else fail = 0;
				if( leadStatus == LEAD_SKIPPED) skip =  1; else skip = 0;
				if( leadStatus == LEAD_INCOMING) income =  1; else income = 0;
            }
			else	{
				succ = appPreference.getStatDaySucc();
				fail = appPreference.getStatDayfail();
				skip = appPreference.getStatSkip();
				income = appPreference.getStatDayIncoming();
				switch (leadStatus) {

					case LEAD_CONNECTED:
						succ++;
						break;
					case LEAD_NOTCONNECTED:
						fail++;
						break;
					case LEAD_SKIPPED:
						skip++;
						break;
					case LEAD_INCOMING:
						income++;
						break;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		appPreference.setStatDaysucc(succ);
		appPreference.setStatDayfail(fail);
		appPreference.setSkip(skip);
		appPreference.setStatDayIncoming(income);
	}

	/**
	 * Empties dir recursively but keeps dir itself. dir must exist and be a directory, since
	 * listFiles returns null otherwise and the loop would throw.
	 */
	public static void purgeDirectory( String dir ) {
		File fl = new File(dir);
		for ( File file: fl.listFiles())
		{
			// Children are removed first because File.delete fails on a directory that is not
			// empty.
			if (file.isDirectory())
				purgeDirectory(file.getPath());
			file.delete();
		}
	}

}
