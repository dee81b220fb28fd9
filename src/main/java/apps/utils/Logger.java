/*
 * Sends each message to Android's logcat and also passes a tagged copy to LogWriter for a text
 * file in the app's files folder. Every method taking a tag and text is gated by weatherPrint and
 * isLoggable, while e(Throwable) skips both checks.
 */
package apps.utils;

import android.util.Log;

import cn.selnorex.pedometer.application.GlobalApp;

import java.io.IOException;

public class Logger
{

    /**
     * Global switch read by every method that takes a tag and text; setting it false stops both
     * the logcat output and the file write.
     */
    public static boolean weatherPrint = true;
    public static void d(String tag, String text)
    {
        if(weatherPrint && isLoggable(tag, Log.DEBUG))
        {
            Log.d(tag, text);
            // For example, d("Step", "count=5") writes "[TAG] Step\n[MSG] count=5" to the file.
            write("[TAG] " +tag + "\n" + "[MSG] " + text);
        }
    }
    public static void v(String tag, String text)
    {
        if(weatherPrint && isLoggable(tag, Log.VERBOSE))
        {
            Log.v(tag, text);
            write("[TAG] " +tag + "\n" + "[MSG] " + text);
        }
    }

    public static void i(String tag, String text)
    {
        if(weatherPrint && isLoggable(tag, Log.INFO))
        {
            Log.i(tag, text);
            write("[TAG] " +tag + "\n" + "[MSG] " + text);
        }
    }

    public static void w(String tag, String text)
    {
        if(weatherPrint && isLoggable(tag, Log.WARN))
        {
            Log.w(tag, text);

            write("[TAG] " +tag + "\n" + "[MSG] " + text);
        }
    }

    public static void w(String tag, String text, Exception e)
    {
        if(weatherPrint && isLoggable(tag, Log.WARN))
        {
            // The exception reaches only the file, as its string form; logcat gets just the text.
            Log.w(tag, text);
            write("[TAG] " +tag + "\n" + "[msg] " + text + "\n" + "[Exception] " + e);
        }
    }

    public static void e(String tag, String text)
    {
        if(weatherPrint && isLoggable(tag, Log.ERROR))
        {
            Log.e(tag, text);
            write("[TAG] " +tag + "\n" + "[MSG] " + text);
        }
    }

    public static void e(String tag, String text, Throwable e)
    {
        if(weatherPrint && isLoggable(tag, Log.ERROR))
        {
            Log.e(tag, text);
            write("[TAG] " +tag + "\n" + "[msg] " + text + "\n" + "[Exception] " + e);
        }
    }

    /**
     * Runs whatever weatherPrint holds; the stack trace goes to standard error, while the file
     * gets only the exception's string form after a newline.
     */
    public static void e(Throwable e)
    {
        e.printStackTrace();
        write("\n" + "[Exception] " + e);
    }


    /**
     * Returns true for every tag and level, so weatherPrint alone decides whether gated calls log.
     */
    public static boolean isLoggable(String tag, int level)
    {
        return true;
    }

    // Appends the message to a log file in the app's own files folder
    private static void write(String text)
    {
        // The path depends on GlobalApp.getInstance() returning the running application.
        String filePath = GlobalApp.getInstance().getFilesDir() + "/L53A.txt";
        try {
            LogWriter.open(filePath).print(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
