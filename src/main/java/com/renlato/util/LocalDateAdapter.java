package com.renlato.util;

import java.time.LocalDate;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Creates an adapter for a date.
 */
public class LocalDateAdapter extends XmlAdapter {

    /**
     * Parses date from string.
     * @param dateString date string
     * @return parsed date
     * @throws Exception if date can't be parsed
     */
    public LocalDate parseDate(String dateString) throws Exception {
        // Expects the ISO yyyy-MM-dd form. Anything else throws DateTimeParseException.
        return LocalDate.parse(dateString);
    }

    /**
     * Converts date to a string.
     * @param date date
     * @return converted date
     * @throws Exception if date can't be converted to string
     */
    public String formatDate(LocalDate date) throws Exception {
        // toString produces the same ISO form that parseDate reads, so values round-trip.
        return date.toString();
    }

    @Override
    public Object marshal(Object o) throws Exception {
        // Because the adapter is untyped, a value that is not a LocalDate fails with
        // ClassCastException.
        return formatDate((LocalDate) o);
    }

    @Override
    public Object unmarshal(Object o) throws Exception {
        return parseDate((String) o);
    }
}
