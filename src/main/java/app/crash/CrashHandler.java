/*
 * Turns an uncaught exception into a text report, logs it, sends it with device info through
 * PushClient, offers to email it, and then hands the exception to the handler that was installed
 * before this one. The constructor captures that earlier handler, the context and the PushClient
 * instance, and uncaughtException uses all three.
 */
package app.crash;

import android.content.Context;
import android.content.Intent;

import app.prefs.AppInfo;
import app.prefs.AppLog;

import app.resources.Strings;

import app.updates.PushClient;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final PushClient logger;
    public final Context context;
    public final String tag = "ExceptionHandler";
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context) {
        // Captured when constructed, so each new instance wraps whatever was installed before it.
        // The screens install one only while no CrashHandler is installed.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
        logger = PushClient.getInstance(this.context);
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable ex) {
        StackTraceElement[] stackTrace = ex.getStackTrace();

        // The report is a blank line, the exception's toString and a blank line, then a header,
        // one space-indented line per stack frame and a closing rule.
        String report = "\n"+ex + "\n\n";
        report += "--------- Stack trace ---------\n\n";

        for (int i=0; i<stackTrace.length; i++) {
            report += " "+stackTrace[i].toString()+"\n";
        }

        report += "-------------------------------\n\n";

        // Append the cause and its stack trace, if any
        report += "--------- Cause ---------\n\n";

        Throwable cause = ex.getCause();
        // Only the direct cause is appended, and its own cause is not walked. With no cause, the
        // Cause header stays empty.
        if(cause != null) {
            report += cause.toString() + "\n";
            stackTrace = cause.getStackTrace();
            for (int i=0; i<stackTrace.length; i++) {
                report += " "+stackTrace[i].toString()+"\n";
            }
        }

        AppLog.logError(tag, report);
        AppInfo app_info = new AppInfo();
        String device_info = app_info.getDeviceInfo(context);
        // The PushClient message and the email body both carry the device info ahead of the
        // report.
        String msg = device_info + "\n" + report + "\n\n";
        if(logger != null) logger.log(tag, context.getString(Strings.coord_converter_app_crashed_title), msg);

        // Chooser title for sending the crash report
        String title = context.getResources().getString(Strings.application_name)+" has crashed, email crash log to developer?";
        // Any failure while building or starting the email chooser is swallowed, so the call to
        // the earlier handler below still runs.
        try {
            String subject = "Error report for "+context.getResources().getString(Strings.application_name);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(Strings.session_error_report_email)});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            context.startActivity(Intent.createChooser(sendIntent, title));
        } catch (Exception e) {
        }

        // Passes the same thread and exception on, so the earlier handler's behaviour follows the
        // report.
        defaultHandler.uncaughtException(thread, ex);
    }

} // CrashHandler
