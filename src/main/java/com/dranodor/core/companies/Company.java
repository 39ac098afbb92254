/*
 * Represents one company as the app sees it: its id, name, contacts, tariffs, feature flags,
 * allowed payment codes, and two car images. The images are loaded in one of three ways.
 * loadResources reads them from PNG files on external storage. updateResources decodes them from
 * Base64 strings and writes them back to those files. When either image is still missing, a
 * request goes out through CommandHandler.GET_GUI_ELEMENTS. The file names are built from the
 * company name plus a key, so the name must be the same when images are stored and when they are
 * loaded.
 */
package com.dranodor.core.companies;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import com.dranodor.core.R;
import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.structures.Tariff;
import com.dranodor.core.preferences.XConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

public class Company implements Comparable<Company> {
    /**
     * Sort key used by compareTo. Because it is a boxed Integer, it must be non-null on both
     * companies, or compareTo throws NullPointerException.
     */
    public Integer orderInList = 0;

    /**
     * Stays -1 unless the two-argument constructor is used; CompanyManager stores companies in its
     * table under this value.
     */
    public int id = -1;
    public String name = "Unknown Company";
	/**
	 * Held as 1 or 0; only 1 reads as true in isSelected and isDefault.
	 */
	private int selected = 0;
    private int isdefault = 0;
    private final int logo = android.R.drawable.dark_header;
    /**
     * Images cached in memory; null means no image has been loaded or decoded yet, and
     * refreshResources then requests it.
     */
    private Drawable carMarker;
    private Drawable carCompPick;

    private final int markerCar = R.drawable.ic_car;

    public String estPriceInfo;
    public String estTimeInfo;
    public int VER = 0;

    public ArrayList<Tariff> tariffs;
    public ArrayList<String> telephones;
    public String driverPhone;
    public String motto = "Please update DranoDor!";

    public boolean hasWiFi;
    public boolean hasPayTerminal;
    public boolean hasClientCards;
    public boolean hasRso;
    public boolean isAvailable;
    public ArrayList<Integer> allowedPayments;

    /**
     * Each key is used twice: to look up a Base64 image in updateResources and as part of the
     * stored file name.
     */
    private final String KEY_CAR_MARKER = "android_map_car_v2";
    private final String KEY_CAR_COMP_PICK = "android_car_comp_pick_v2";

    /**
     * Appends XConfiguration.SCREEN_SUFFIX, so the marker is requested and stored separately for
     * each suffix value; the comp-pick key gets no suffix.
     */
    public String getKEY_CAR_MARKER() {
        return KEY_CAR_MARKER + XConfiguration.SCREEN_SUFFIX;
    }

    public String getKEY_CAR_COMP_PICK() {
        return KEY_CAR_COMP_PICK;
    }

    /**
     * Fallback resources returned while no custom image is cached.
     */
    private final int carMarkerDef = R.drawable.ic_car;
    private final int carCompPickDef = R.drawable.ic_car;

    public Company() {

    }

    public Company(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /*****************************************************************
     * 	SETTERS GETTERS
     ****************************************************************/
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected == 1;
    }

    public void setSelected(boolean sel) {
        this.selected = sel ? 1 : 0;
    }

    public boolean isDefault() {
        return isdefault == 1;
    }

    public void setDefault(boolean isDefault) {
        isdefault = isDefault ? 1 : 0;
    }

    public void setCarMarker(Drawable marker) {
        this.carMarker = marker;
    }

    /**
     * Always returns the default resource and ignores any cached carMarker, unlike
     * getCarMarker(Context).
     */
    public Drawable getCarMapMarker(Context context) {
        return ContextCompat.getDrawable(context, carMarkerDef);
    }

    /**
     * Returns null until an image has been loaded or set.
     */
    public Drawable getCarMarker() {
        return carMarker;
    }

    public Drawable getCarMarker(Context context) {
        return carMarker != null? carMarker : ContextCompat.getDrawable(context, carMarkerDef);
    }

    public int getMarkerCar() {
        return this.markerCar;
    }

    public void setCarCompPickMarker(Drawable marker) {
        this.carCompPick = marker;
    }

    public Drawable getCarCompPickMarker(Context context) {
        return carCompPick != null? carCompPick : ContextCompat.getDrawable(context, carCompPickDef);
    }

    public int getLogo() {
        return logo;
    }

    public String getMotto() {
        return motto;
    }
    
    /**
     * Returns the first tariff, or null when the list is null or empty.
     */
    public Tariff getTariff() {
        return tariffs != null && tariffs.size() > 0? tariffs.get(0) : null;
    }

    public String getPhone1() {
        return telephones != null && telephones.size() > 0? telephones.get(0) : null;
    }

    public String getPhone2() {
        return telephones != null && telephones.size() >= 2? telephones.get(1) : null;
    }
    
    public String getDriverPhone() {
        return driverPhone;
    }
    
    /**
     * Payment support is checked by integer code: 1 here, 2 in the next method; a null list means
     * neither is supported.
     */
    public boolean hasLpbPaymentSupport() {
    	return allowedPayments != null && allowedPayments.contains(1);
    }

    public boolean hasAlfaBankPaymentSupport() {
        return allowedPayments != null && allowedPayments.contains(2);
    }

	/*****************************************************************
	 *	OVERRIDED METHODS
	 ****************************************************************/
	@Override
	public int compareTo(Company another) {
		// Compares only orderInList, so two companies with equal order compare as 0 whatever their
		// names; every comparison is logged.
		int lastCmp = orderInList.compareTo(another.orderInList);
        Log.d("CMP", name + " vs " + another.name + " = " + lastCmp);
		return lastCmp;
	}

    /**
     * Only keys present in elements are handled, and absent keys leave the current image as it is.
     * Example: a table holding only the comp-pick key replaces carCompPick and its file, and
     * carMarker is untouched.
     */
    public void updateResources(final Hashtable<String, String> elements) {
        String strCar;

        if ( (strCar = elements.get(getKEY_CAR_MARKER())) != null) {
            InputStream is = new ByteArrayInputStream(Base64.decode(strCar, Base64.DEFAULT));
            // If the bytes do not decode to an image, carMarker becomes null; the failed write in
            // storeDrawable is caught and logged.
            this.carMarker = Drawable.createFromStream(is, null);

            storeDrawable(getKEY_CAR_MARKER(), carMarker);
        }


        if ( (strCar = elements.get(getKEY_CAR_COMP_PICK())) != null) {
            InputStream is = new ByteArrayInputStream(Base64.decode(strCar, Base64.DEFAULT));
            this.carCompPick = Drawable.createFromStream(is, null);

            storeDrawable(getKEY_CAR_COMP_PICK(), carCompPick);
        }
    }

    /**
     * Writes the image to external storage root + "/clicktaxix/res/" + "<name>_<key>.png". For
     * example, the default name and the comp-pick key give "Unknown
     * Company_android_car_comp_pick_v2.png".
     */
    private void storeDrawable(String key, Drawable dr) {
        try {
            // Only a BitmapDrawable works here; any other drawable, or null, throws, and the catch
            // below handles it.
            Bitmap bm = ((BitmapDrawable)dr).getBitmap();


            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/clicktaxix/res/";
            File dir = new File(path);
            // The folder must exist before FileOutputStream opens a file inside it; the result of
            // mkdirs is not checked.
            dir.mkdirs();
            path += String.format("%s_%s.png", name, key);

            FileOutputStream fos = new FileOutputStream(path);
            try {
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        }catch (Exception e) {
            Log.e("CMP", "Cannot store file", e);
        }
    }

    /**
     * Reads both images from disk. Any image that is still null is requested from the server in a
     * single GET_GUI_ELEMENTS call for this id, and no request is made when both loaded.
     */
    public void loadResources() {
        Log.d("CMP", "load resources for company " + id);
        ArrayList<String> elements = new ArrayList<>();

        carMarker = loadDrawable(getKEY_CAR_MARKER());
        carCompPick = loadDrawable(getKEY_CAR_COMP_PICK());

        if (carMarker == null) elements.add(getKEY_CAR_MARKER());
        if (carCompPick == null) elements.add(getKEY_CAR_COMP_PICK());

        if (elements.size() > 0) {
            CommandHandler.GET_GUI_ELEMENTS(id, elements);
        }

    }

    /**
     * Works like loadResources but skips the disk and requests only the images still null in
     * memory.
     */
    public void refreshResources() {
        Log.d("CMP", "refresh resources for company " + id);
        ArrayList<String> elements = new ArrayList<>();

        if (carMarker == null) elements.add(getKEY_CAR_MARKER());
        if (carCompPick == null) elements.add(getKEY_CAR_COMP_PICK());

        if (elements.size() > 0) {
            CommandHandler.GET_GUI_ELEMENTS(id, elements);
        }

    }

    /**
     * Returns null when the file is missing or Drawable.createFromPath cannot decode it.
     */
    private Drawable loadDrawable(String key) {
        Drawable dr = null;
        Log.d("CMP", "loadind drawable " + key);

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/clicktaxix/res/";
        path += String.format("%s_%s.png", name, key);

        File fileDr = new File(path);
        if (fileDr.exists()) dr = Drawable.createFromPath(path);
        return dr;
    }

    /*****************************************************************
     *	PUBLIC METHODS
     ****************************************************************/
    @Override
    public String toString() {
        // Lists that are null print as "NULL" rather than throwing.
        return String.format(Locale.getDefault(),
                "ID = %d\nName = %s\nMoto= %s\nVer = %s\nSEL = %b\nDEF = %b\n" +
                        "TELS = %s\nTARIFFS = %s\nAVAILABLE = %b\nWIFI = %b\nTERMINAL = %b\nCARD = %b\nRSO = %b\nPAYMENTS = %s\n",
                id, name, motto, VER, isSelected(), isDefault(),
                telephones != null? Arrays.toString(telephones.toArray()) : "NULL",
                tariffs != null? Arrays.toString(tariffs.toArray()) : "NULL",
                isAvailable, hasWiFi, hasPayTerminal, hasClientCards, hasRso,
                allowedPayments != null? Arrays.toString(allowedPayments.toArray()) : "NULL");
    }
}
