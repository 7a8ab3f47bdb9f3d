package ru.dorrara.priv.tools.data.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

/**
 * Приведение значений к числам и датам
 */
public class DataUtils {

  /**
   * Шаблон даты по умолчанию: yyyy-MM-dd, тот же, что дает java.sql.Date.toString()
   */
  public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";

  /**
   * Возвращает значение в виде короткого целого числа
   */
  public static short asShort(Object value) {
    return convert(value, "short", (short) 0, Number::shortValue, Short::parseShort);
  }

  /**
   * Возвращает значение в виде целого числа
   */
  public static int asInt(Object value) {
    return convert(value, "int", 0, Number::intValue, Integer::parseInt);
  }

  /**
   * Возвращает значение в виде длинного целого числа
   */
  public static long asLong(Object value) {
    return convert(value, "long", 0L, Number::longValue, Long::parseLong);
  }

  /**
   * Возвращает значение в виде числа с плавающей точкой
   */
  public static float asFloat(Object value) {
    return convert(value, "float", 0f, Number::floatValue, Float::parseFloat);
  }

  /**
   * Возвращает значение в виде числа с плавающей точкой двойной точности
   */
  public static double asDouble(Object value) {
    return convert(value, "double", 0d, Number::doubleValue, Double::parseDouble);
  }

  /**
   * Возвращает значение в виде даты: null или пустая строка дают null, дата возвращается как есть,
   * текст разбирается по шаблону pattern, а если он null, по {@link #DEFAULT_DATE_PATTERN}
   */
  public static Date toDate(Object value, String pattern) {
    // The same Date instance comes back, not a copy, and the pattern is not applied to it.
    if (value instanceof Date) {
      return (Date) value;
    }
    String text = value == null ? "" : value.toString().trim();
    if (text.isEmpty()) {
      return null;
    }
    // A new format is made per call, as SimpleDateFormat is not safe to share between threads.
    SimpleDateFormat format = new SimpleDateFormat(pattern == null ? DEFAULT_DATE_PATTERN : pattern);
    // Non-lenient, so "2020-02-30" is rejected instead of rolling over to March 1.
    format.setLenient(false);
    try {
      // Parsing stops at the end of the pattern, so trailing text such as " 12:00" after the date
      // is ignored.
      return format.parse(text);
    } catch (ParseException ex) {
      throw new IllegalArgumentException("Ошибка приведения к <Date>: " + text, ex);
    }
  }

  /**
   * Возвращает значение в виде java.sql.Date того же момента, или null
   */
  public static java.sql.Date toSqlDate(Object value) {
    Date date = toDate(value, null);
    // Same millisecond; the text was read in the default time zone, so toString gives back the
    // input date.
    return date == null ? null : new java.sql.Date(date.getTime());
  }

  /**
   * null или пустая строка дают zero, число дает свое значение, иначе разбирается текст без
   * пробелов по краям; ошибка разбора становится непроверяемой и хранит причину
   */
  private static <T> T convert(Object value, String type, T zero, Function<Number, T> fromNumber,
      Function<String, T> fromText) {
    // A number is narrowed, not parsed: 7.9 gives 7 as int, and the Integer 70000 wraps to 4464 as
    // short.
    if (value instanceof Number) {
      return fromNumber.apply((Number) value);
    }
    String text = value == null ? "" : value.toString().trim();
    // Blank text, after trimming, gives zero rather than an error, so an empty field reads as 0.
    if (text.isEmpty()) {
      return zero;
    }
    try {
      return fromText.apply(text);
    } catch (NumberFormatException ex) {
      // Text out of range throws here: "99999999999" fails as int, while a Long of that size,
      // taken through the number branch, wraps.
      throw new IllegalArgumentException("Ошибка приведения к <" + type + ">: " + text, ex);
    }
  }
}
