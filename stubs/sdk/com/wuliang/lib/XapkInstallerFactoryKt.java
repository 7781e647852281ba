// Stand-in for com.wuliang.lib's XapkInstallerFactory (Kotlin file facade XapkInstallerFactoryKt):
// unzips an .xapk (a zip of one or more .apk files, maybe with an Android/obb folder) beside it
// and gives the installer for the apks in it.
package com.wuliang.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class XapkInstallerFactoryKt {
    private XapkInstallerFactoryKt() {
    }

    /**
     * Unzips xapkPath (again, unless alreadyUnzipped and its folder is there) and returns the
     * installer of its apks; null when it is not a zip or holds no apk.
     */
    public static XapkInstaller createXapkInstaller(String xapkPath, boolean alreadyUnzipped) {
        File xapk = new File(xapkPath);
        File unzipDir = new File(createUnzipOutputDir(xapk));
        try {
            if (!alreadyUnzipped || !unzipDir.isDirectory()) {
                deleteRecursively(unzipDir);
                unzip(xapk, unzipDir);
            }
        } catch (IOException e) {
            return null;
        }
        List<File> apks = new ArrayList<>();
        File[] files = unzipDir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(".apk")) {
                apks.add(f);
            }
        }
        return apks.isEmpty() ? null : new XapkInstaller.SessionInstaller(unzipDir, apks);
    }

    /** The folder an xapk unzips into: beside it, named after it without its extension. */
    public static String createUnzipOutputDir(File xapkFile) {
        String name = xapkFile.getName();
        int dot = name.lastIndexOf('.');
        String dirName = dot > 0 ? name.substring(0, dot) : name + "_unzip";
        return new File(xapkFile.getAbsoluteFile().getParentFile(), dirName).getPath();
    }

    private static void unzip(File zip, File dir) throws IOException {
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    XapkInstaller.pipe(in, os);
                }
            }
        }
    }

    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteRecursively(child);
        }
        f.delete();
    }
}
