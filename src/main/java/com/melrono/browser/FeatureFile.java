/*
 * Gives web pages a small file store in the folder MainActivity.getPageDir returns for the current
 * page, and every method gives up while pageName is null. Names must match ^[\w_.]+$, only
 * letters, digits, underscores and dots, so they cannot contain a path separator. Text goes
 * through String.getBytes and new String with the platform default charset; binary content is
 * passed as Base64. Saves and deletes notify the media scanner about the file path.
 */
package com.melrono.browser;

import android.media.MediaScannerConnection;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FeatureFile {

    MainActivity mainActivity;

    public FeatureFile(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Joins the entry names with '|', for example "a.txt|b.png". It gives null when there is no
     * folder and an empty string when the folder is empty.
     */
    public String fileList() {
        if (mainActivity.pageName == null) return null;
        File cac = mainActivity.getPageDir();
        if(!cac.isDirectory()) return null;
        if (!cac.exists()) return null;
        String list[]=cac.list();
        if (list==null) return null;
        StringBuffer st = new StringBuffer();
        for (int i=0; i<list.length; i++) {
            if (i>0) st.append("|");
            st.append (list[i]);
        }
        return st.toString ();
    }

    public String readTextFile(String name) {
        if (mainActivity.pageName == null) return null;
        File cac = mainActivity.getPageDir();
        if(!cac.isDirectory()) return null;
        if (!cac.exists()) return null;
        if (!name.matches ("^[\\w_\\.]+$")) return null;
        File file = new File(cac, name);
        if (!file.exists()) return null;
        // The whole file is read with a single read call into a buffer of the file's length.
        int filelen=(int)file.length();
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[filelen];
            fis.read(buffer);
            fis.close();
            return new String(buffer);
        }
        catch(Exception e) {
            return null;
        }
    }

    public boolean saveTextFile(String name, String txt) {
        if (mainActivity.pageName == null) { Log.d ("saveTextFile", "pageName null"); return false; }
        File cac = mainActivity.getPageDir();
        // mkdir creates only the last folder level, so its parent must already exist.
        if(!cac.exists()){
            cac.mkdir();
        }
        if (!name.matches ("^[\\w_\\.]+$")) { Log.d ("saveTextFile", "name error"); return false; }
        File file = new File(cac, name);
        // The old file is deleted first so the new text fully replaces it.
        if (file.exists()) file.delete ();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(txt.getBytes());
            out.close();
            String[] paths= { file.getAbsolutePath () };
            MediaScannerConnection.scanFile(mainActivity, paths, null, null);
            return true;
        } catch (Exception e) {
            Log.d ("saveTextFile", "ex "+e.getMessage ());
            return false;
        }
    }

    /**
     * Returns true whether or not the file existed; the scan updates the media index after the
     * deletion.
     */
    public boolean deleteFile(String name) {
        if (mainActivity.pageName == null) { Log.d ("deleteFile", "pageName null"); return false; }
        File cac = mainActivity.getPageDir();
        if(!cac.exists()){
            cac.mkdir();
        }
        if (!name.matches ("^[\\w_\\.]+$")) { Log.d ("deleteFile", "name error"); return false; }
        File file = new File(cac, name);
        if (file.exists ()) file.delete ();
        try {
            String[] paths= { file.getAbsolutePath () };
            MediaScannerConnection.scanFile(mainActivity, paths, null, null);
            return true;
        } catch (Exception e) {
            Log.d ("deleteFile", "ex "+e.getMessage ());
            return false;
        }
    }

    public boolean saveFileBase64(String name, String txt) {
        if (mainActivity.pageName == null) { Log.d ("saveFileBase64", "pageName null"); return false; }
        File cac = mainActivity.getPageDir();
        if(!cac.exists()){
            cac.mkdir();
        }
        if (!name.matches ("^[\\w_\\.]+$")) { Log.d ("saveFileBase64", "name error"); return false; }
        File file = new File(cac, name);
        if (file.exists ()) file.delete ();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Invalid Base64 makes decode throw, which is caught and returns false.
            out.write(Base64.decode(txt, Base64.DEFAULT));
            out.close();
            String[] paths= { file.getAbsolutePath () };
            MediaScannerConnection.scanFile(mainActivity, paths, null, null);
            return true;
        } catch (Exception e) {
            Log.d ("saveFileBase64", "ex "+e.getMessage ());
            return false;
        }
    }

    public String readBase64File(String name) {
       if (mainActivity.pageName == null) { Log.d ("saveFileBase64", "pageName null"); return null; }
        File cac = mainActivity.getPageDir();
        if(!cac.exists()){
            cac.mkdir();
        }
        if (!name.matches ("^[\\w_\\.]+$")) { Log.d ("saveFileBase64", "name error"); return null; }
        File file = new File(cac, name);
        if (!file.exists ()) { return null; }
        try (FileInputStream fis = new FileInputStream(file)) {
            int filelen=(int)file.length();
            // limit to 1MB file
            if (filelen<1||filelen>1048576) return null;
            byte[] buffer = new byte[filelen];
            fis.read (buffer);
            fis.close();
            // Base64.DEFAULT inserts line breaks into the output, every 76 characters.
            return Base64.encodeToString (buffer,Base64.DEFAULT);

        } catch (Exception e) {
            Log.d ("readBase64File", "ex "+e.getMessage ());
            return null;
        }
    }


}
