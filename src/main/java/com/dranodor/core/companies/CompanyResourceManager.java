package com.dranodor.core.companies;

import android.os.Environment;

import com.dranodor.core.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Hashtable;

public class CompanyResourceManager {
    private static final String TAG = CompanyResourceManager.class.getSimpleName();
    private static final File rootDir = Environment.getExternalStorageDirectory();
    private static final String appDir = "/clicktaxix/";
    private static final String fileName = "res.cmp";

    public static void saveResourceVersions(Hashtable<Integer, Integer> resv) {
        Log.d(TAG, "saveResourceVersions...");

        try {
            String path = rootDir + appDir;
            File dir = new File(path);

            dir.mkdirs();

            FileOutputStream fos = new FileOutputStream(path + fileName);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(resv);
            oos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error saving object!", e);
            return;
        } catch (IOException e) {
            Log.e(TAG, "Error saving object!", e);
            return;
        }
        Log.d(TAG, "Saved!");
    }

    @SuppressWarnings("unchecked")
    public static Hashtable<Integer, Integer> getResourceVersions() {
        Log.d(TAG, "getResourceVersions...");

        Hashtable<Integer, Integer> resv = null;
        try {
            String path = rootDir + appDir;
            File file = new File(path + fileName);
            if (!file.exists()) {
                resv = null;
                Log.w(TAG, "File does not exist!");
            } else {
                FileInputStream fis = new FileInputStream(path + fileName);
                ObjectInputStream ois = new ObjectInputStream(fis);
                Object obj = ois.readObject();
                ois.close();
                fis.close();
                Log.d(TAG, "Object loaded!");
                resv = (Hashtable<Integer, Integer>) obj;
            }
        } catch (ClassCastException cce)
        {}
        catch (FileNotFoundException e) {
            resv = null;
            Log.e(TAG, "Error loading object!", e);
        } catch (StreamCorruptedException e) {
            resv = null;
            Log.e(TAG, "Error loading object!", e);
        } catch (IOException e) {
            resv = null;
            Log.e(TAG, "Error loading object!", e);
        } catch (ClassNotFoundException e) {
            resv = null;
            Log.e(TAG, "Error loading object!", e);
        }
        return resv;
    }
}
