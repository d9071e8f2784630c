// Replacement for the maker's library: date parsing.
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

public class DateUtil {

    private DateUtil() {
    }

    public static Date string2date(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new KDBizException("日期“" + text + "”不符合格式" + pattern + "。");
        }
    }
}
