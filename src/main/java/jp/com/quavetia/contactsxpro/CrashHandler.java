/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps the previous
 * default to delegate to; getInstance creates one instance with double-checked locking, so the
 * constructor registers once. It handles a crash itself only when all of these hold: the direct
 * cause is a SecurityException, ContactUtils.isDeviceSupported is true, and
 * ContactUtils.getMissingPermissions is non-empty. In that case it shows an alert, starts the home
 * screen and kills the process 2000 ms later. Every other crash goes to the previous handler.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Application application;
    /**
     * Handler that was the default before this one; it receives each crash this class does not
     * consume.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private final long delayMs = 1000L;
    private long lastCrashTime = 0;

    private CrashHandler(final Context context) {
        application = (Application) context.getApplicationContext();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private static CrashHandler instance = null;

    public static CrashHandler getInstance(final Context context) {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    // The constructor casts getApplicationContext() to Application, so the context
                    // passed in must yield an Application.
                    instance = new CrashHandler(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        // 原因が SecurityException の場合のみ独自に処理する
        if(e!= null && e.getCause()!= null && e.getCause() instanceof java.lang.SecurityException) {
            if (!ContactUtils.isDeviceSupported()) {
                defaultHandler.uncaughtException(t, e);
                return;
            }

            try {
                // 権限不足がある場合は通知を表示し、ホーム画面へ戻してからプロセスを終了する
                if(!ContactUtils.getMissingPermissions(application).isEmpty()) {
            		e.printStackTrace();

                    // Looper.prepare and Looper.loop give this new thread its own running message
                    // queue to host the alert, apart from the thread that threw.
                    new Thread () {
                        @Override
                        public void run() {
                            Looper.prepare();
                            ContactUtils.showAlert(application, application.getString(R.string.noPermissionDialogTitle));
                            Looper.loop();
                        }
                    }.start() ;

                    // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
                    // Application context, not from an Activity.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    application.startActivity(startMain);
                    // The kill is posted to a separate HandlerThread, so the 2000 ms delay runs
                    // regardless of the crashing thread and gives the alert and home screen time
                    // to appear.
                    HandlerThread mHandlerThread = new HandlerThread("HandlerThread");
                    mHandlerThread.start();
                    Handler postHandler = new Handler(mHandlerThread.getLooper());
                    postHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // プロセスを終了する
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    }, 2000);
                    // Returning here means the previous handler never sees this crash.
                    return;
                }

                // A SecurityException cause with no missing permission is passed on unchanged.
                defaultHandler.uncaughtException(t, e);
                return;
            } catch (Exception ex) {
                // If any step above throws, control leaves the if and still reaches the previous
                // handler below.
                ex.printStackTrace();
            }
        }
        // 標準ハンドラへ
        defaultHandler.uncaughtException(t, e);
    }

}
