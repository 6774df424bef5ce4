package com.dramero.advframework.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class Unzipper {

    private static final String FILESEPARATOR = File.separator;

    /**
     * Extracts "data_local.zip" from tempDir, the name that download writes. Errors are logged,
     * and false tells the caller that the archive could not be extracted whole.
     */
    public static boolean unzip(File tempDir, String localFilesDir) {
        InputStream inputStream = null;
        try  {
            // Open Zip file for reading
            inputStream = new FileInputStream(new File(tempDir, "data_local.zip"));
            storeZipStream(inputStream, localFilesDir);
            return true;
        } catch (Exception e){
            Log.e(Unzipper.class.getName(), e.getMessage() + "");
            return false;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Returns false when the address is bad or the download fails, so the caller does not go on to
     * unzip a missing or partial archive.
     */
    public static boolean download(String url, File tempDir) {

        URL u;
        InputStream stream = null;
        FileOutputStream out = null;
        try {
           // Resolving the string against itself just yields the same absolute URL, and a relative
           // string throws MalformedURLException here.
           u = new URL(new URL(url), url);
            URL url1 = new URL(u.toString());
            URLConnection cn = url1.openConnection();
            stream = cn.getInputStream();

            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File outputFile = new File(tempDir, "data_local.zip");
            outputFile.createNewFile();
            out = new FileOutputStream(outputFile);
            byte[] buf = new byte[16384];
            int numread = 0;
            // The loop stops at a read of 0 or -1.
            while ((numread = stream.read(buf)) > 0) {
                out.write(buf, 0, numread);
            }
            stream.close();
            out.flush();
            out.close();
            return true;

        } catch (MalformedURLException e1) {
        } catch (IOException e) {
        } finally {
            IOUtils.closeQuietly(stream);
            IOUtils.closeQuietly(out);
        }
        return false;
    }

    public final static void copyInputStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        // This stops only at -1, so a stream that keeps returning 0 loops forever. Both streams
        // are closed even though the caller opened them.
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * This procedure extracts the Zipped file Entries
     *
     * @param inputStream
     * @param outDir
     * @throws IOException
     */
    public static void storeZipStream(InputStream inputStream, String outDir)
            throws IOException {
        ZipInputStream zis = new ZipInputStream(inputStream);
        int countEntry = 0;

        if (!outDir.endsWith(FILESEPARATOR)) {
            outDir = outDir.concat(FILESEPARATOR);
        }
        // Entries are checked against this canonical form with a trailing separator, so a sibling
        // such as "out2" cannot pass as being inside "out".
        String canonicalOutDir = new File(outDir).getCanonicalPath() + FILESEPARATOR;

        ZipEntry ze = zis.getNextEntry();
        // An archive with no entries is rejected, and so is a stream that is not a zip at all.
        if (ze != null) {
            while (true) {
                final String name = ze.getName();

                // Directory entries are skipped, and createFile makes parent folders as files need
                // them.
                if (!ze.isDirectory()) {
                    final String fileName = outDir + name;
                    // Skip entries that would be written outside the target directory
                    if (new File(fileName).getCanonicalPath().startsWith(canonicalOutDir)) {
                        createFile(zis, fileName);
                        countEntry++;
                    }
                }
                ze = zis.getNextEntry();
                if (ze == null) {
                    break;
                }
            }
        } else {
            throw new IOException("Given file is not a Compressed one");
        }
        System.out.println("No of files Extracted : " + countEntry);
    }

    /**
     * This procedure will create the File from the ZipEntry, by reading ZipStream.
     *
     * @param is
     * @param absoluteFileName
     * @throws IOException
     */
    public static void createFile(final InputStream is, String absoluteFileName) throws IOException {
        File f = new File(absoluteFileName);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(absoluteFileName);
        try {
            byte buf[] = new byte[1024];
            int len;
            // Reading from a ZipInputStream stops at the end of the current entry, so this copies
            // exactly one file.
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }
}
