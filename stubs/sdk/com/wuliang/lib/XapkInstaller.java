// Stand-in for com.wuliang.lib.XapkInstaller (the xapk installer): installs the apks of an
// unzipped .xapk through the platform's package installer, after placing its Android/obb files.
package com.wuliang.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class XapkInstaller {
    protected final File unzipDir;
    protected final List<File> apks;

    XapkInstaller(File unzipDir, List<File> apks) {
        this.unzipDir = unzipDir;
        this.apks = apks;
    }

    /** Installs the xapk; failures are thrown as RuntimeException. */
    public abstract void installXapk(Context context);

    /** Installs all apks as one package through a PackageInstaller session. */
    static class SessionInstaller extends XapkInstaller {
        private static final String ACTION_STATUS = "com.wuliang.lib.XAPK_INSTALL_STATUS";
        private static boolean receiverRegistered;

        SessionInstaller(File unzipDir, List<File> apks) {
            super(unzipDir, apks);
        }

        @Override
        public void installXapk(Context context) {
            try {
                File obb = new File(unzipDir, "Android/obb");
                if (obb.isDirectory()) {
                    copy(obb, new File(Environment.getExternalStorageDirectory(), "Android/obb"));
                }
                registerStatusReceiver(context.getApplicationContext());
                PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    for (File apk : apks) {
                        try (InputStream in = new FileInputStream(apk);
                             OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
                            pipe(in, out);
                            session.fsync(out);
                        }
                    }
                    Intent status = new Intent(ACTION_STATUS).setPackage(context.getPackageName());
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                    session.commit(PendingIntent.getBroadcast(context, sessionId, status, flags).getIntentSender());
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /** The installer asks the user to confirm: show its confirmation screen. */
        private static synchronized void registerStatusReceiver(Context app) {
            if (receiverRegistered) {
                return;
            }
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION
                            && confirm != null) {
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(receiver, new IntentFilter(ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(receiver, new IntentFilter(ACTION_STATUS));
            }
            receiverRegistered = true;
        }

        private static void copy(File from, File to) throws IOException {
            if (from.isDirectory()) {
                to.mkdirs();
                File[] children = from.listFiles();
                for (File child : children == null ? new File[0] : children) {
                    copy(child, new File(to, child.getName()));
                }
            } else {
                try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                    pipe(in, out);
                }
            }
        }
    }

    static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
