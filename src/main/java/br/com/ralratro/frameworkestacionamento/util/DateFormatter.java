package br.com.ralratro.frameworkestacionamento.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as shown on the parking screens, e.g. "25/12/2020 14:30".
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR")).format(date);
    }
}
