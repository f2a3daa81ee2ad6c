package com.renlato.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;

/**
 * 日期处理工具类
 */
public class DateUtils {
	/** 日期格式 */
    private static final String DATE_PATTERN = "dd.MM.yyyy";

    
    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern(DATE_PATTERN);


    /**
     * Returns the given date as a well formatted String. The above defined
     * {@link DateUtils#DATE_PATTERN} is used.
     * 
     * @param date the date to be returned as a string
     * @return formatted string
     */
    public static String format(LocalDate date) {
        if (date == null) {
            return null;
        }
        return FORMATTER.format(date);
    }

    /**
     * Converts a String in the format of the defined {@link DateUtils#DATE_PATTERN}
     * to a {@link LocalDate} object.
     * 
     * Returns null if the String could not be converted.
     * 
     * @param dateString the date as String
     * @return the date object or null if it could not be converted
     */
    public static LocalDate parse(String dateString) {
        try {
            // Only dd.MM.yyyy with two-digit day and month is accepted. A null string throws
            // NullPointerException instead of returning null.
            return FORMATTER.parse(dateString, LocalDate::from);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Checks the String whether it is a valid date.
     * 
     * @param dateString
     * @return true if the String is a valid date
     */
    public static boolean isValid(String dateString) {
        return DateUtils.parse(dateString) != null;
    }
    
    
    /**
     * 获取当前日期是星期几
     * @return 当前日期是星期几
     */
    public static int currentWeekDayIndex() 
    {  
    	//通过Calendar获取当前日期的构造实例
    	Calendar now = Calendar.getInstance();
    	// DAY_OF_WEEK is Sunday 1 to Saturday 7 whatever day the locale's week begins on, so it is
    	// shifted so that Monday is 1 and Sunday is 7.
        int weekDay = now.get(Calendar.DAY_OF_WEEK); 
        if(--weekDay == 0){ 
          weekDay = 7; 
        } 
       return weekDay; 
    }

}
