/*
 * Saves a Hashtable of integer resource versions to one file on external storage with Java
 * serialization, and reads it back. Saving creates the folder and overwrites the file. Loading
 * returns null when the file is missing or on any read or class failure. Reading checks each class
 * in the stream and accepts only Hashtable, Integer and Number.
 */
package com.dranodor.core.companies;

import android.os.Environment;

import com.dranodor.core.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.Hashtable;

public class CompanyResourceManager {
    private static final String TAG = CompanyResourceManager.class.getSimpleName();
    /**
     * External storage root captured once, when the class is initialized.
     */
    private static final File rootDir = Environment.getExternalStorageDirectory();
    private static final String appDir = "/clicktaxix/";
    private static final String fileName = "res.cmp";

    /**
     * On failure the error is logged and the method returns early, so the caller gets no
     * indication.
     */
    public static void saveResourceVersions(Hashtable<Integer, Integer> resv) {
        Log.d(TAG, "saveResourceVersions...");

        try {
            String path = rootDir + appDir;
            File dir = new File(path);

            dir.mkdirs();

            FileOutputStream fos = new FileOutputStream(path + fileName);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(resv);
                // Closing the object stream flushes the serialized data; the finally block then
                // closes the file stream in every case.
                oos.close();
            } finally {
                fos.close();
            }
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

        // null is the result for every failure path and for a missing file.
        Hashtable<Integer, Integer> resv = null;
        try {
            String path = rootDir + appDir;
            File file = new File(path + fileName);
            if (!file.exists()) {
                resv = null;
                Log.w(TAG, "File does not exist!");
            } else {
                FileInputStream fis = new FileInputStream(path + fileName);
                try {
                    // The file holds only what saveResourceVersions writes: a Hashtable of Integers.
                    ObjectInputStream ois = new ObjectInputStream(fis) {
                        // Called for each class descriptor in the stream. Number must be accepted
                        // because Integer's serialized form includes its superclass Number. Any
                        // other class throws InvalidClassException, an IOException, which the
                        // catch below turns into a null result.
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            String name = desc.getName();
                            if (!name.equals(Hashtable.class.getName()) && !name.equals(Integer.class.getName())
                                    && !name.equals(Number.class.getName())) {
                                throw new InvalidClassException(name, "not a resource version class");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    Object obj = ois.readObject();
                    ois.close();
                    Log.d(TAG, "Object loaded!");
                    // If the top-level object is an Integer rather than a Hashtable, this cast
                    // throws ClassCastException and resv stays null.
                    resv = (Hashtable<Integer, Integer>) obj;
                } finally {
                    fis.close();
                }
            }
        } catch (ClassCastException cce)
        {
            Log.e(TAG, "Error loading object!", cce);
        }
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
