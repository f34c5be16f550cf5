/*
 * Writes tagged log lines: INFO and WARN go to standard output, and ERROR goes to standard error
 * with the stack traces of any exceptions passed in. A null message or exception is skipped
 * without output. One shared instance is created lazily by whichever getInstance overload runs
 * first. Messages with arguments have each {} placeholder filled in order.
 */
package org.ng.exocharts.desktop.app;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;

public class AppLogger {
    /**
     * This field is static and every constructor call overwrites it, so it holds the flag of the
     * most recently built logger. The no-argument getInstance passes it on to the instance it
     * creates.
     */
    public static boolean IS_DEV_LOGGER = false;
    private static final SimpleDateFormat TIME_FMT = new SimpleDateFormat("MMM dd HH:mm:ss SSS");
    
    public static AppLogger instance = null;
    
    public AppLogger(String installationDirectory, boolean isDev) {
        IS_DEV_LOGGER = isDev;
    }
    
    public static AppLogger getInstance() {
        if(instance == null) {
            instance = new AppLogger(".", IS_DEV_LOGGER);
        }
        
        return instance;
    }
    
    /**
     * The arguments matter only on the call that creates the instance; once an instance exists,
     * they are ignored.
     */
    public static AppLogger getInstance(String dir, boolean isDev) {
        if(instance == null) {
            instance = new AppLogger(dir, isDev);
        }
        
        return instance;
    }
    
    public void info(String s) {
        if(s != null) {
            System.out.println("INFO: "+s);
        }
    }

    public void info(String s, Object... args) {
        if(s != null) {
            System.out.println("INFO: "+format(s, args));
        }        
    }

    public void warn(String s) {
        if(s != null) {
            System.out.println("WARN: "+s);
        }
    }
    
    public void error(String s) {
        if(s != null) {
            System.err.println("ERROR: "+s);
        }
    }
    
    public void error(String s, Object... args) {
        if(s != null) {
            System.err.println("ERROR: "+format(s, args));
        }
    }
    
    public void error(Exception e) {
        if(e != null) {
            e.printStackTrace();
        }
    }
    
    public void error(Throwable e) {
        if(e != null) {
            e.printStackTrace();
        }
    }
    
    /**
     * The message is printed before the stack trace, and either one may be null and is then
     * skipped.
     */
    public void error(Exception e, String msg) {
        if(msg != null) {
            System.err.println("ERROR: "+msg);
        }

        if(e != null) {
            e.printStackTrace();
        }
    }

    /**
     * Placeholders are replaced left to right, one per argument, so ("a {} b {}", 1, 2) gives "a 1
     * b 2". quoteReplacement keeps a $ or \ in an argument literal, and a null argument prints as
     * "null".
     */
    private String format(String template, Object... args) {
        for (Object arg : args) {
            template = template.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        return template;
    }
}
