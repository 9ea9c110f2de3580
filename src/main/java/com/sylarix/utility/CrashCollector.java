/*
 * Gathers crash evidence left in the application data directory and mails it as file attachments.
 * check installs a handler that saves the stack trace of each uncaught exception into a tmp
 * directory, moves native dump files there, builds symbol files for the libraries when dumps
 * exist, and adds stack traces, a logcat capture, log files and GameInfo.xml. send hands the
 * report to an AsyncTask that delivers it over SMTP and then reports success or failure through
 * SendCallback. The CrashReport's file list is the state passed between these steps, and its
 * callback must be set before the task runs.
 */
package com.sylarix.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class CrashCollector
{
    /**
     * Suffixes pick files by name ending, both when listing directories and when naming the files
     * this class writes.
     */
    private static final String DUMP_FILE_SUFFIX       = ".dmp";
    private static final String STACKTRACE_FILE_SUFFIX = ".stacktrace";
    private static final String LIB_FILE_SUFFIX        = ".so";
    private static final String SYMBOL_FILE_SUFFIX     = ".sym";
    private static final String LOG_FILE_SUFFIX        = ".log";
    /**
     * Implemented in one of the libraries loaded below; createSymbolFiles treats a false return as
     * a failure and rolls back what it created.
     */
    private static native boolean nativeWriteSymbolFile(String fileToDump, String outputFilename);

    /**
     * Runs when the class is first used, so the native method is bound before any symbol file is
     * written; a library that cannot be found throws UnsatisfiedLinkError here.
     */
    static
    {
        System.loadLibrary("openal");
        System.loadLibrary("royal-envoy");
    }

    /**
     * onStarting runs on the caller's thread inside send; exactly one of onCompleted or
     * onInterrupted runs later from onPostExecute, once the background send has finished.
     */
    public interface SendCallback
    {
        void onStarting();
        void onCompleted();
        void onInterrupted();
    }

    /**
     * Collects the files to mail. The constructor is package-private and check reads files
     * directly, which the nesting inside CrashCollector allows.
     */
    public static class CrashReport
    {
        private final String      recipient;
        private final String      subject;
        private       SendCallback callback;
        private LinkedList<File> files = new LinkedList<File>();

        CrashReport(final String recipient, final String subject)
        {
            this.recipient = recipient;
            this.subject = subject;
        }

        /**
         * Only existence counts; a missing path makes attach return false and leaves the list
         * unchanged.
         */
        private static boolean check(final File file)
        {
            return file.exists();
        }

        public boolean attach (File file)
        {
            // A directory, such as the symbols directory, is attached as all the files under it.
            if (file.isDirectory())
                return attach(file.getPath(), "");
            // Duplicates are not filtered, so attaching the same file twice adds it twice.
            return check(file)?files.add(file):false;
        }

        public boolean attach (String filepath)
        {
            return attach(new File(filepath));
        }

        /**
         * Lists the entries of path whose names end with entryNameSuffix; an empty suffix matches
         * every entry, which is how a whole directory is attached, and subdirectories recurse
         * through attach(File). A path that cannot be listed gives null, which counts as success
         * with nothing added.
         */
        public boolean attach (String path, final String entryNameSuffix)
        {
            final File[] symbolFiles = Directory.getFilesEndsWith(path, entryNameSuffix);
            if (symbolFiles != null)
            {
                // The list size before this batch is the point a failed batch rolls back to.
                final int attached = files.size();
                for (int i=0; i<symbolFiles.length; i++)
                {
                    if (!attach(symbolFiles[i]))
                    {
                        // Removes the entries added so far in this call, those under a directory
                        // too, so a failed batch leaves the list as it was before.
                        while (files.size() > attached)
                            files.removeLast();
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Sends a report over SMTP through SSL, on port 465 unless set otherwise, and also supplies its
     * own login as the mail session's authenticator.
     */
    private static class CrashReportSender
            extends Authenticator
    {
        // System properties point the report at another SMTP server and account, e.g. a local one.
        private static final String user     = System.getProperty("crashreport.smtp.user", "crash.sender@mail.example");
        private static final String password = System.getProperty("crashreport.smtp.password", "YOUR_SMTP_PASSWORD");
        private static final String host = System.getProperty("crashreport.smtp.host", "smtp.gmail.com");
        /**
         * The same port is given to the SSL socket factory in send, so one value sets both.
         */
        private static final String port = System.getProperty("crashreport.smtp.port", "465");

        /**
         * Registers JavaMail's content handlers in the process-wide default activation CommandMap
         * so DataHandler can encode the text and multipart parts; the registration is repeated for
         * each sender created.
         */
        public CrashReportSender()
        {
            MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
            mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
            mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
            mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
            mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
            mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
            CommandMap.setDefaultCommandMap(mc);
        }

        /**
         * send passes this object to Session.getInstance as the authenticator, so this login is
         * supplied whenever the server asks for it, since mail.smtp.auth is true.
         */
        @Override
            public PasswordAuthentication getPasswordAuthentication()
        {
            return new PasswordAuthentication(user, password);
        }

        public void send(final CrashReport crashReport)
                throws AddressException, MessagingException
        {
            Properties params = new Properties();

            params.put("mail.smtp.host", host);
            params.put("mail.smtp.auth", "true");

            params.put("mail.smtp.port", port);
            params.put("mail.smtp.socketFactory.port", port);
            // With fallback false the connection fails rather than dropping back to a plain socket
            // when SSL cannot be set up.
            params.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            params.put("mail.smtp.socketFactory.fallback", "false");

            // getInstance builds a new session on each send instead of sharing the default
            // session.
            Session session = Session.getInstance(params, this);

            MimeMessage message = new MimeMessage(session);
            message.setRecipient(MimeMessage.RecipientType.TO,
                                 new InternetAddress(crashReport.recipient));
            // The sender address is always the SMTP login, whoever the recipient is.
            message.setFrom(new InternetAddress(user));
            message.setSubject(crashReport.subject);
            message.setSentDate(new Date());

            // Each attached file becomes one part named by its base name, so its directory is not
            // kept in the mail.
            Multipart multipart = new MimeMultipart();
            for (final File file : crashReport.files)
            {
                BodyPart messageBodyPart = new MimeBodyPart();
                DataHandler dataHandler = new DataHandler(new FileDataSource(file.getAbsolutePath()));
                messageBodyPart.setDataHandler(dataHandler);
                messageBodyPart.setFileName(file.getName());
                multipart.addBodyPart(messageBodyPart);
            }

            message.setContent(multipart);

            // Transport.send connects, sends and closes while blocking, which is why it only runs
            // from doInBackground.
            Transport.send(message);
        }
    }

    /**
     * Runs the blocking send off the main thread and turns any exception into false, so
     * onPostExecute can pick which callback to call.
     */
    private static class SendCrashReportTask
            extends AsyncTask<CrashReport, Void, Boolean>
    {
        private static final String LOG_TAG = SendCrashReportTask.class.getSimpleName();
        private CrashReport report;

        @Override
            protected Boolean doInBackground(CrashReport... crashReports)
        {
            // Only the first report is sent; the field keeps it for onPostExecute, which has no
            // other way to reach the callback.
            report = crashReports[0];
            try
            {
                new CrashReportSender().send(report);
            } catch (AddressException ae)
            {
                Log.e(LOG_TAG, ae.getMessage());
                return false;
            } catch (MessagingException me)
            {
                Log.e(LOG_TAG, me.getMessage());
                return false;
            } catch (Exception e)
            {
                // Runtime exceptions from the mail or activation code also end here as false,
                // after their message is logged.
                Log.e(LOG_TAG, e.getMessage());
                return false;
            }

            return true;
        }

        @Override
            protected void onPostExecute(Boolean result)
        {
            // A null callback, as from send(crashReport), just skips the notification.
            if (report.callback != null)
            {
                if (result)
                    report.callback.onCompleted();
                else
                    report.callback.onInterrupted();

            }
        }

    }

    /**
     * Saves the stack trace of an uncaught exception to a file named by the current time, then
     * passes the exception to the handler that was the default when this one was built.
     */
    public static class UncaughtExceptionHandler
            implements Thread.UncaughtExceptionHandler
    {

        private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
        private String path;
        private String suffix;

        public UncaughtExceptionHandler(final String path, final String suffix)
        {
            this.path = path;
            this.suffix = suffix;
            // Captured at construction, before this handler is installed, so it refers to the
            // previous handler and not to this one.
            this.defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        public void uncaughtException(final Thread thread,
                                      final Throwable ex)
        {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            ex.printStackTrace(printWriter);
            String stacktrace = stringWriter.toString();
            printWriter.close();

            // With a null path or suffix nothing is written, but the exception is still passed on.
            if ((path != null) && (suffix != null))
            {
                try
                {
                    // At time 1234 ms, path tmp and suffix .stacktrace give tmp/1234.stacktrace,
                    // which check attaches by suffix on a later start.
                    final String filepath = String.format("%s/%d%s", path, System.currentTimeMillis(), suffix);
                    BufferedWriter writer = new BufferedWriter(new FileWriter(filepath));
                    writer.write(stacktrace);
                    writer.flush();
                    writer.close();
                } catch (Exception ignore)
                {
                    // A write failure is only printed, so the chained handler below still runs.
                    ignore.printStackTrace();
                }
            }

            // Passes the exception on, so whatever handling was in place before still happens
            // after the file is written.
            defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }

    }

    /**
     * All members are static, so no instances are made.
     */
    private CrashCollector()
    {
    }

    /**
     * Stores the callback on the report before the task starts, because onPostExecute reads it
     * from there, and tells the callback, on the calling (main) thread, that the send is starting.
     */
    public static void send(final CrashReport crashReport, final SendCallback sendCallback)
    {
        crashReport.callback = sendCallback;
        if (sendCallback != null)
            sendCallback.onStarting();
        // execute returns at once; the mail goes out on a background thread and the callback is
        // told the result later.
        new SendCrashReportTask().execute(crashReport);
    }

    /**
     * Sends without any notification of start, success or failure.
     */
    public static void send(final CrashReport crashReport)
    {
        send(crashReport, null);
    }

    private static final Logger log = new Logger(CrashCollector.class.getSimpleName());

    /**
     * Runs the steps in a fixed order: make tmp, install the handler, gather dumps, symbols and
     * stack traces, and only then decide whether to send. No report is sent unless dump or stack
     * trace files were found, so logs alone never trigger one.
     */
    public static void check(final Context context, final String recipient)
    {
        try
        {
            // Determine a directory of the application data.
            final String dataPath = Directory.getDataPath(context);
            // Create a location of a temp directory.
            final String tmpPath = String.format("%s/tmp", dataPath);

            // mkdirs also creates missing parents; the exists test after it catches a failed
            // creation, in which case no handler is installed and nothing is gathered or sent.
            if (!Directory.exists(tmpPath))
                Directory.createDirectory(tmpPath);

            if (Directory.exists(tmpPath))
            {
                // Installed on each call, so a crash later in this run writes its stack trace into
                // tmp, where the next call finds it.
                Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(tmpPath, STACKTRACE_FILE_SUFFIX));

                // getPackageInfo can throw NameNotFoundException, which is caught at the end and
                // only logged; versionCode is an int shown through %s.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                final String subject = String.format("packageName=%s, versionName=%s, versionCode=%s",
                                                     context.getPackageName(),
                                                     packageInfo.versionName,
                                                     packageInfo.versionCode);
                CrashReport crashReport = new CrashReport(recipient, subject);

                // Get a collection of dump files which were created in the
                // application data directory and move them to the temp
                // directory.
                final File[] dumpFiles = Directory.getFilesEndsWith(dataPath, DUMP_FILE_SUFFIX);
                // Move results are not checked; a dump that stays in dataPath is not attached,
                // because only tmpPath is searched next.
                for (final File dumpFile : dumpFiles)
                    Directory.move(dumpFile.getAbsolutePath(), tmpPath, dumpFile.getName());

                // Attach dump files to a crash report.
                crashReport.attach(tmpPath, DUMP_FILE_SUFFIX);

                // All dump files must be symbolicated before sending
                if (!crashReport.files.isEmpty())
                {
                    // Get a collection of library binaries which are located
                    // in the libs directory of the application data
                    // directory, create symbolic files for all libs and save
                    // them in the symbols directory of the temp directory.
                    final String libsPath = String.format("%s/libs", dataPath);
                    final String symbolsPath = String.format("%s/symbols", tmpPath);
                    // A symbol failure is only logged, and the dumps are still sent without
                    // symbols.
                    if (createSymbolFiles(libsPath, symbolsPath))
                        crashReport.attach(symbolsPath);
                    else
                        log.error("check: symbol files not created");
                }

                // Get a collection of stacktrace files which were created by
                // the uncaught exceptions handler.
                // Attach stacktrace files to the crash report.
                crashReport.attach(tmpPath, STACKTRACE_FILE_SUFFIX);

                if (!crashReport.files.isEmpty())
                {
                    // Named like the stack traces but with .log; being in tmp, it is removed with
                    // tmp after a successful send.
                    final String filepath = String.format("%s/%d%s", tmpPath, System.currentTimeMillis(), LOG_FILE_SUFFIX);
                    // If the capture fails no file exists, so the attach just below adds nothing.
                    createLogcatFile(filepath);
                    crashReport.attach(filepath);

                    // Log files directly in the data directory are attached in place and are not
                    // deleted after sending, unlike the contents of tmp.
                    crashReport.attach(dataPath, LOG_FILE_SUFFIX);
                    // Added only if the file exists.
                    crashReport.attach(String.format("%s/%s", dataPath, "GameInfo.xml"));

                    send(crashReport, new SendCallback()
                    {
                        @Override
                            public void onStarting()
                        {
                            // Called synchronously inside send, before the task starts.
                            Toast.makeText(context, "Sending crash report", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                            public void onCompleted()
                        {
                            // Deleting tmp also removes the moved dumps, the symbols and the stack
                            // traces, so they are not sent again on the next start.
                            Toast.makeText(context, "Crash report was sent successfully", Toast.LENGTH_LONG).show();
                            // Delete temp directory with all files.
                            if (!Directory.delete(tmpPath))
                                log.error("check: tmp directory not deleted");
                        }

                        @Override
                            public void onInterrupted()
                        {
                            // tmp is kept here, so the same dumps and stack traces are found and
                            // sent again on the next call to check.
                            Toast.makeText(context, "Crash report was not sent", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } catch (PackageManager.NameNotFoundException exception)
        {
            log.error(String.format("check: %s", exception.getMessage()));
        }
    }

    /**
     * Runs logcat -d, which dumps the current log buffer and exits, reads all of its output into
     * memory and writes it to filepath. Line endings become the platform separator; any
     * IOException is logged and gives false.
     */
    public static boolean createLogcatFile(final String filepath)
    {
        try
        {
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line = reader.readLine();
            while (line != null)
            {
                log.append(line);
                log.append(System.getProperty("line.separator"));
                line = reader.readLine();
            }
            reader.close();

            File file = new File(filepath);
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(log.toString());
            writer.flush();
            writer.close();
            return true;
        } catch (IOException exception)
        {
            log.error(String.format("createLogcatFile: %s", exception.getMessage()));
            return false;
        }
    }

    /**
     * For each .so in libsPath, has the native code write symbolsPath/<lib>.sym, reads a version
     * from its first line and moves the file to symbolsPath/<lib>/<version>/. The first failure
     * stops the loop and deletes everything this call created. The result is true only if every
     * library succeeded, true for an empty libs directory, and false when libsPath cannot be
     * listed.
     */
    public static boolean createSymbolFiles(final String libsPath, final String symbolsPath)
    {
        // Create files with symbols from each library file.
        final File[] libFiles = Directory.getFilesEndsWith(libsPath, LIB_FILE_SUFFIX);
        if (libFiles != null)
        {
            boolean rollbackNeeded = false;
            // Holds what to undo for each library: its .sym file while still in symbolsPath,
            // replaced by its version directory once the move succeeds.
            LinkedList<File> created = new LinkedList<File>();
            for (final File libFile : libFiles)
            {
                // For libfoo.so this gives libfoo.so.sym, written straight into symbolsPath.
                final String symbolFilename = String.format("%s%s", libFile.getName(), SYMBOL_FILE_SUFFIX);
                final String symbolFilepath = String.format("%s/%s", symbolsPath, symbolFilename);
                try
                {
                    if (nativeWriteSymbolFile(libFile.getAbsolutePath(), symbolFilepath))
                    {
                        created.addLast(new File(symbolFilepath));

                        // Reopens the file just written to read only its first line; the reader is
                        // closed on each path out of the checks below.
                        BufferedReader reader = new BufferedReader(new FileReader(created.getLast()));
                        String line= reader.readLine();
                        // An empty symbol file is a failure.
                        if (line == null)
                        {
                            reader.close();
                            rollbackNeeded = true;
                            break;
                        }

                        // The version is taken from the first line, running from after the MODULE
                        // marker up to the space before the library name; an empty version counts
                        // as a failure.
                        int start = line.indexOf("MODULE Linux arm ");
                        if (start == -1)
                        {
                            start = line.indexOf("MODULE Android arm ");
                            if (start == -1)
                            {
                                log.error(String.format("createSymbolFiles: invalid file header=%s", line));
                                reader.close();
                                rollbackNeeded = true;
                                break;
                            }
                        }
                        // Both markers end in "arm ", so start now points at the first character
                        // after that word, whichever marker matched.
                        start = line.indexOf("arm ", start) + "arm ".length();

                        // For the header "MODULE Linux arm ABC123 libfoo.so", start is at A and
                        // end at the space before libfoo.so, so the version is ABC123.
                        final int end = line.indexOf(String.format(" %s", libFile.getName()), start);
                        if (end == -1)
                        {
                            log.error(String.format("createSymbolFiles: invalid file header=%s", line));
                            reader.close();
                            rollbackNeeded = true;
                            break;
                        }

                        final String version = line.substring(start, end);
                        if (version.equals(""))
                        {
                            log.error(String.format("createSymbolFiles: invalid file header=%s", line));
                            reader.close();
                            rollbackNeeded = true;
                            break;
                        }

                        reader.close();

                        // For the example above this is symbolsPath/libfoo.so/ABC123.
                        final String directory = String.format("%s/%s/%s", symbolsPath, libFile.getName(), version);
                        // The directory stays from an earlier start whose report was not sent.
                        if (!Directory.exists(directory) && !Directory.createDirectory(directory))
                        {
                            rollbackNeeded = true;
                            break;
                        }

                        // The file keeps its name and moves into the version directory.
                        if (!Directory.move(symbolFilepath, directory, symbolFilename))
                        {
                            rollbackNeeded = true;
                            break;
                        }

                        // The moved file now lives under the version directory, so that directory
                        // replaces it as the entry to delete on rollback.
                        created.removeLast();
                        created.addLast(new File(directory));
                    } else
                    {
                        rollbackNeeded = true;
                        break;
                    }
                } catch (FileNotFoundException exception)
                {
                    log.error(String.format("createSymbolFiles: %s", exception.getMessage()));
                    rollbackNeeded = true;
                    break;
                } catch (IOException exception)
                {
                    log.error(String.format("createSymbolFiles: %s", exception.getMessage()));
                    rollbackNeeded = true;
                    break;
                }
            }

            // Directory.delete recurses, so each version directory goes with the symbol file
            // inside it.
            if (rollbackNeeded)
            {
                for (File file : created)
                {
                    if (!Directory.delete(file))
                        log.error(String.format("createLogcatFile: file=%s not deleted", file.getAbsolutePath()));
                }
            }

            return !rollbackNeeded;
        }
        return false;
    }

}
