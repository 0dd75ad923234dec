/*
 * Classifies one string value as a DataType by testing it in a fixed order: null or blank, then
 * numeric, timestamp, date, time, boolean, and finally text by length. Numeric words are narrowed
 * by getNumericType from int to bigint, then to float, double or decimal, using BigDecimal
 * precision and scale. Timestamp and date candidates come from built-in pattern lists that files
 * named in configuration can extend, and those files are re-read on each call. The first pattern
 * that parses without an exception is returned inside the type. All state is static, including the
 * null sentinel set through setNullValue, so one setting applies to every caller of the class.
 */
package io.milerix.saas.ingestion.core.job.ingest.metadata.types;

import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatterWrapper;
import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatters;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class TypeIdentifier {

    public static final Logger LOG = Logger.getLogger(TypeIdentifier.class);

    /**
     * Both pattern-file paths are read from configuration once, when the class loads. The default
     * empty string means no file is read and only the built-in patterns are tried.
     */
    public static final ConfigService configService = ConfigServiceFactory.getConfigService();
    //Environment Configurations:
    public static final String DATETIME_FORMATS_PATH = configService.getString("DATETIME_FORMATS_PATH", "");
    public static final String DATE_FORMATS_PATH = configService.getString("DATE_FORMATS_PATH", "");

    /**
     * Accepts an optional sign, an integer part that is either plain or grouped in threes by
     * commas, and an optional fraction, with no trailing whitespace. For example "1,234.5" matches
     * here although Double.parseDouble rejects it, and getNumericType later strips the commas.
     */
    private static final String regexNumber = "^(:?^|\\s*)[+-]?((?:[1-9]\\d{0,2}(?:(?:,\\d{3})*|\\d*)|0|(?=\\.))(?:\\.\\d*[0-9])?)(?!\\s)$";


    /**
     * The pattern is compiled on each call. find is used, but the anchors in regexNumber still
     * force the whole word to match.
     */
    private static Boolean matchesRegex(String word, String pattern) {
        Pattern r = Pattern.compile(pattern);

        // Now create matcher object.
        Matcher m = r.matcher(word);
        return m.find();
    }

    /**
     * Sentinel text treated as null, shared by all callers. It stays null until setNullValue is
     * called, and equals(null) is false, so no word matches it before then.
     */
    private static String nullValue;

    public static DataType getType(String word) {
        if (word == null) return DataType.getNull();
        if (word.isEmpty()) return DataType.getBlank();
        if (word.equals(nullValue)) return DataType.getNull();

        try {
            // Anything Double.parseDouble accepts, such as "42", " 42 " or "1e5", is numeric.
            // Grouped forms like "1,234" fail here and are retried against regexNumber.
            Double.parseDouble(word);
            return getNumericType(word);
        } catch (NumberFormatException nfe) {
            if (matchesRegex(word, regexNumber)) {
                return getNumericType(word);
            } else {
                // Timestamp patterns are tried before date and time patterns, so a word that
                // several lists could parse is reported with the first timestamp pattern that
                // succeeds.
                String dateTimeFormat = getDateTimeFormat(word);
                if (!StringUtils.isEmpty(dateTimeFormat)) {
                    return DataType.getTimestamp(dateTimeFormat);
                } else {
                    String dateFormat = getDateFormat(word);
                    if (!StringUtils.isEmpty(dateFormat)) {
                        return DataType.getDate(dateFormat);
                    }else{
                        String timeFormat = getTimeFormat(word);
                        if (!StringUtils.isEmpty(timeFormat)) {
                            return DataType.getTime(timeFormat);
                        } else {
                            // Only "true" and "false", in any letter case, count as boolean; words
                            // such as "yes" fall through to text.
                            if(isBoolean(word)){
                                return DataType.getBool();
                            }else{
                                return getTextType(word);
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean isBoolean(String word) {
        if(StringUtils.isEmpty(word)){
            return false;
        }else if(word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false")){
            return true;
        }
        return false;
    }


    /**
     * Patterns from the DATE_FORMATS_PATH file, one per line, are inserted first and the built-ins
     * after, so file patterns are tried first and the LinkedHashSet drops any built-in that
     * repeats a file line. The file is read again on every call, and a read failure is logged as a
     * warning, leaving only the built-ins.
     */
    private static String getDateFormat(String word) {
        String[] DATE_FORMAT_ARRAY = {"yyyy-MM-dd", "dd-MMM-yyyy", "dd-MMM-yy", "dd.MM.yy", "EEE d MMM yy", "yyyy/MM/dd", "MM/dd/yyyy"};
        LinkedHashSet<String> DATE_FORMAT_SET = new LinkedHashSet<String>(); //used to maintain the insertion order
        if(!StringUtils.isEmpty(DATE_FORMATS_PATH)) {
            try {
                DATE_FORMAT_SET.addAll(FileUtils.readLines(new File(DATE_FORMATS_PATH), Charset.defaultCharset()));
            } catch (IOException e) {
                LOG.warn(ExceptionUtils.getStackTrace(e));
            }
        }
        DATE_FORMAT_SET.addAll(Arrays.asList(DATE_FORMAT_ARRAY));
        DATE_FORMAT_ARRAY = DATE_FORMAT_SET.toArray(new String[DATE_FORMAT_SET.size()]);
        boolean isDateValid = false;
        int count = 0;
        // count is raised before each attempt, so when a parse succeeds the loop stops with count
        // - 1 indexing the pattern that matched. Any exception moves on to the next pattern.
        while (!isDateValid && count < DATE_FORMAT_ARRAY.length) {
            try {
                count++;
                // A bare "yyyy" pattern, which can only come from the file, is accepted only for a
                // four-character integer no greater than 2100. "1999" passes, while "2150" and
                // "99" are rejected.
                if (DATE_FORMAT_ARRAY[count - 1].equals("yyyy") && word.length() != 4) {
                    //will handle next time
                    throw new Exception();
                }
                if (DATE_FORMAT_ARRAY[count - 1].equals("yyyy")) {
                    int yr = Integer.parseInt(word);
                    if (yr > 2100) throw new Exception();//will handle next time
                }
                IWDateTimeFormatterWrapper tm = new IWDateTimeFormatterWrapper(DATE_FORMAT_ARRAY[count - 1], IWDateTimeFormatters.SIMPLE);
                tm.setLenient(false);
                tm.parse(word);
                isDateValid = true;
            } catch (Exception e) {
                // format does not match, try the next one
            }
        }

        if (isDateValid) return DATE_FORMAT_ARRAY[count - 1];
        return null;
    }

    /**
     * Same search as getDateFormat, with patterns from DATETIME_FORMATS_PATH placed first and no
     * special case for "yyyy".
     */
    private static String getDateTimeFormat(String word) {
        String[] DATE_TIME_FORMAT_ARRAY = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss,z", "yyyy-MM-dd HH:mm:ss.z",
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssz", "yyyy.MM.dd G 'at' HH:mm:ss z", "yyyyy.MMMMM.dd GGG hh:mm aaa",
                "EEE, d MMM yyyy HH:mm:ss Z", "yyyy.MM.dd G 'at' hh:mm:ss z", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss.Z",
                "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SS", "MM/dd/yyyy HH:mm:ss.SSSSSS",
                "MM/dd/yyyy HH:mm"}; //TODO:Add More Date Formats
        LinkedHashSet<String> DATE_TIME_FORMAT_SET = new LinkedHashSet<String>(); //used to maintain the insertion order
        if(!StringUtils.isEmpty(DATETIME_FORMATS_PATH)) {
            try {
                DATE_TIME_FORMAT_SET.addAll(FileUtils.readLines(new File(DATETIME_FORMATS_PATH), Charset.defaultCharset()));
            } catch (IOException e) {
                LOG.warn(ExceptionUtils.getStackTrace(e));
            }
        }
         DATE_TIME_FORMAT_SET.addAll(Arrays.asList(DATE_TIME_FORMAT_ARRAY));
        DATE_TIME_FORMAT_ARRAY = DATE_TIME_FORMAT_SET.toArray(new String[DATE_TIME_FORMAT_SET.size()]);
        boolean isDateValid = false;
        int count = 0;
        while (!isDateValid && count < DATE_TIME_FORMAT_ARRAY.length) {
            try {
                count++;
                IWDateTimeFormatterWrapper tm = new IWDateTimeFormatterWrapper(DATE_TIME_FORMAT_ARRAY[count - 1], IWDateTimeFormatters.SIMPLE);
                tm.setLenient(false);
                tm.parse(word);
                isDateValid = true;
            } catch (Exception e) {
                // format does not match, try the next one
            }
        }

        if (isDateValid) return DATE_TIME_FORMAT_ARRAY[count - 1];
        return null;
    }


    /**
     * Only this fixed list is tried; no configured file extends it.
     */
    private static String getTimeFormat(String word) {
        String[] DATE_FORMAT_ARRAY = {"h:mm a", "hh 'o''clock' a, zzzz", "K:mm a, z", "HH:mm:ss", "HHH:mm:ss"};

        boolean isDateValid = false;
        int count = 0;
        while (!isDateValid && count < DATE_FORMAT_ARRAY.length) {
            try {
                count++;
                IWDateTimeFormatterWrapper tm = new IWDateTimeFormatterWrapper(DATE_FORMAT_ARRAY[count - 1], IWDateTimeFormatters.SIMPLE);
                tm.setLenient(false);
                tm.parse(word);
                isDateValid = true;
            } catch (Exception e) {
                // format does not match, try the next one
            }
        }

        if (isDateValid) return DATE_FORMAT_ARRAY[count - 1];
        return null;
    }

    private static DataType getNumericType(String word) {
        // Commas and all whitespace are removed first, so "1,234" becomes "1234" and " 42 "
        // becomes "42" before the int test.
        word = word.replaceAll(",", "").replaceAll("\\s", "");

        try {
            // Narrowest type first: a word that fits an int is int, and one that fits only a long,
            // such as "3000000000", is bigint.
            Integer.parseInt(word);
            return DataType.getInt();
        } catch (NumberFormatException nfe) {
            try {
                Long.parseLong(word);
                return DataType.getBigInt();
            } catch (NumberFormatException nfe2) {
                BigDecimal decimal = new BigDecimal(word);
                int precision = decimal.precision();
                int scale = decimal.scale();
                // scale counts the digits after the point and precision - scale the digits before
                // it. For example "12.5" gives precision 3 and scale 1, so two integer digits and
                // one fractional digit.
                int mantissaLength = scale;
                int floorLength = precision - scale;
                // Whole numbers that do not fit in a long, and words with a positive exponent such
                // as "1e5" (negative scale), end here as Double.
                if(scale <= 0) {
                    try {
                        Long.parseLong(word);
                        return DataType.getBigInt();
                    } catch (NumberFormatException ex) {
                        return DataType.getDouble();
                    }
                } else {
                    // More than 16 fractional digits becomes a decimal whose precision is the
                    // length of the plain (exponent-free) string minus the point. For example,
                    // "0.12345678901234567" gives (18, 17) and "1e-20" gives (21, 20).
                    if (mantissaLength > 16) return getDecimal((decimal.toPlainString().length() - 1), mantissaLength);

                    // Eight to sixteen fractional digits give the double type and one to seven
                    // give float, each with precision equal to integer plus fractional digits. For
                    // example "3.14159265" becomes double (9, 8) and "12.5" becomes float (3, 1).
                    if (mantissaLength > 7) {
                        DataType dt = DataType.getDouble();
                        dt.setPrecision(floorLength + mantissaLength);
                        dt.setScale(mantissaLength);
                        return dt;
                    }
                    DataType dt = DataType.getFloat();
                    dt.setPrecision(floorLength + mantissaLength);
                    dt.setScale(mantissaLength);
                    return dt;
                }
            }
        }

    }

    /**
     * Keeps precision and scale within 0 to 38 with scale not above precision, and falls back to
     * (38, 18) otherwise, as for (40, 20). When the two are equal one integer digit is added, so
     * (20, 20) becomes (21, 20); at 38 the scale drops instead, giving (38, 37).
     */
    private static DataType getDecimal(int precision, int scale) {
        if( precision < 0 || precision > 38 || scale < 0 || scale > 38 || scale > precision) {
            precision = 38;
            scale = 18;
        } else if(precision == scale) {
            if(precision == 38) {
                scale = 37;
            } else {
                precision = precision + 1;
            }
        }
        return DataType.getDecimal(precision, scale);
    }

    /**
     * One character is the char type, 2 to 255 characters is varchar, and 256 or more is text.
     * Empty words never get here because getType returns blank for them.
     */
    private static DataType getTextType(String word) {
        Integer wordLength = word.length();
        if (wordLength == 1) {
            return DataType.getChar();
        } else if (1 < wordLength && wordLength < 256) {
            return DataType.getVarchar();
        } else return DataType.getText();
    }

    /**
     * Changes the sentinel for every later getType call in the class, so it has to be set before
     * values are classified.
     */
    public static void setNullValue(String aNullValue) {
        nullValue = aNullValue;
    }

}
