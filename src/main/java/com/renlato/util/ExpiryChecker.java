/*
 * Reads short stamp strings from the system preferences node /renlato and tests them against each
 * other. isClockValid takes its values from readPreference, which yields an empty string for any
 * key that is not set.
 */
package com.renlato.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

/**
 * Checks the date stamps stored in the system preferences.
 */
public class ExpiryChecker {
	//偏好设置键
	private static String[] prefKeys={
		"lt","un","ct"
	};
    public static void logDailyStamp(String key,String val){
    	
        if(key.equals(prefKeys[0]) || key.equals(prefKeys[2])){
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        	Calendar calendar = Calendar.getInstance(); 
            Date date = new Date();
            calendar.setTime(date);
            sdf.format(calendar.getTime());
        }
    }
    
    /**
     * @return true 常规
     *        false 非法
     */
    public static boolean isClockValid(){
    	
    	String ltCHeck=readPreference(prefKeys[0]);
    	String ctCHeck=readPreference(prefKeys[2]);  	    	
    	if(readPreference(prefKeys[1]) != null && (ltCHeck==null || ctCHeck == null)){
    		return false;
    	}
    	//lt与ct日期差值
    	if(Integer.parseInt(ltCHeck) < Integer.parseInt(ctCHeck)){
    		// Both stamps are parsed as integers, and an lt below ct is rejected here. An unset
    		// key, read as an empty string, makes parseInt throw NumberFormatException.
    		return false;
    	}
    	
    	//验证剩余天数
    	if((Integer.parseInt(ltCHeck)-Integer.parseInt(ctCHeck))>300){
    		// The numeric gap of lt minus ct may be at most 300. For example, 1500 and 1300 pass
    		// with a gap of 200, while 1500 and 1100 fail with a gap of 400.
    		return false;
    	}    	
		return true;
    }
    
    public static String readPreference(String key) {
    	// Reads from the system root, which is shared by all users, rather than the user root.
    	return Preferences.systemRoot().node("/renlato").get(key, "");
    }
    
    public static void main(String[] args) {
     
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    	Calendar calendar = Calendar.getInstance(); 
        Date date = new Date();
        calendar.setTime(date);
        System.out.println(sdf.format(calendar.getTime()));
    	
    	ExpiryChecker.logDailyStamp("lt", sdf.format(calendar.getTime()));
    	
    	// Prints the date three months and twenty days before today, in the same yyyyMMdd form.
    	GregorianCalendar gct = new GregorianCalendar();
    	gct.setTime(new Date());
    	gct.add(GregorianCalendar.MONTH, -3);
    	gct.add(GregorianCalendar.DAY_OF_MONTH,-20);
        System.out.println(sdf.format(gct.getTime()));
    	
    }
    
}
