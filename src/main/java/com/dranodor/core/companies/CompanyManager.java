/*
 * Keeps a process-wide registry of Company objects in a static Hashtable keyed by company id, plus
 * static region, version and package-name strings. Each public method is static synchronized on
 * the class, and most also lock the table itself. Selection and default flags live on the Company
 * objects; the manager sets and queries them across the whole table. Companies must be added with
 * addCompany before the selection and default calls can affect them.
 */
package com.dranodor.core.companies;

import com.dranodor.core.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class CompanyManager {
    /**
     * clear resets region and ver; pkgName keeps its value.
     */
    public static String region = "";
    public static String ver = "0";
    public static String pkgName = "";
    private static Hashtable<Integer, Company> companies = new Hashtable<>();
    /**
     * Latest resource version per company id; each new record overwrites the old one, and clear
     * leaves this table intact.
     */
    private static Hashtable<Integer, Integer> resourceVersions = new Hashtable<>();

    /**
     * Not synchronized on the class; it relies on Hashtable's own per-call locking.
     */
    public static void recordResourceVersion(int compId, int ver) {
        resourceVersions.put(compId, ver);
    }

    /**
     * A company with the same id replaces the earlier entry.
     */
    public synchronized static void addCompany(Company cmp) {
        Log.i("CFG", "Add company: " + cmp.toString());
        companies.put(cmp.getId(), cmp);
    }

    private synchronized static boolean isValidId(int id) {
        return CompanyId.isValidId(id);
    }

    /**
     * Empties the table and resets region and ver; resourceVersions and pkgName are kept.
     */
    public synchronized static void clear() {
        region = "";
        ver = "0";

        synchronized (companies) {
            companies.clear();
        }
    }

    public synchronized static void clearSelections() {
        synchronized (companies) {
            Iterator<Integer> itr = companies.keySet().iterator();
            while (itr.hasNext()) {
                companies.get(itr.next()).setSelected(false);
            }
        }
    }

    public synchronized static void selectAll() {
        synchronized (companies) {
            Iterator<Integer> itr = companies.keySet().iterator();
            while (itr.hasNext()) {
                companies.get(itr.next()).setSelected(true);
            }
        }
    }

    /**
     * An id with no company is ignored without error.
     */
    public synchronized static void setSelected(int id) {
        synchronized (companies) {
            if (companies.containsKey(id))
                companies.get(id).setSelected(true);
        }
    }

    public synchronized static void deselect(int id) {
        synchronized (companies) {
            if (companies.containsKey(id))
                companies.get(id).setSelected(false);
        }
    }

    /**
     * Sets the flag on the company whose id matches and clears it on every other one; an unknown
     * id leaves no company as default.
     */
    public synchronized static void setDefault(int id) {
        synchronized (companies) {
            Iterator<Integer> itr = companies.keySet().iterator();
            while (itr.hasNext()) {
                Company comp = companies.get(itr.next());
                if (comp.getId() == id)
                    comp.setDefault(true);
                else
                    comp.setDefault(false);
            }
        }
    }

    public synchronized static Company getById(int id) {
        synchronized (companies) {
            if (companies.containsKey(id))
                return companies.get(id);
            else
                return null;
        }
    }

    /**
     * Linear scan in Hashtable order, which is unspecified, so with duplicate names either may be
     * returned. Every company's name must be non-null, or equals throws.
     */
    public synchronized static Company getCompanyByName(String name) {
        synchronized (companies) {
            Iterator<Integer> itr = companies.keySet().iterator();
            while (itr.hasNext()) {
                Company company = companies.get(itr.next());
                if (company.getName().equals(name))
                    return company;
            }
            return null;
        }
    }

    public synchronized static int getSelectedCompaniesCount() {
        synchronized (companies) {
            int sel = 0;
            Iterator<Integer> itr = companies.keySet().iterator();
            while (itr.hasNext()) {
                if (companies.get(itr.next()).isSelected())
                    sel++;
            }
            return sel;
        }
    }

    /**
     * Returns the first default found, or null if none is default.
     */
    public synchronized static Company getDefaultCompany() {
        synchronized (companies) {
            Iterator<Integer> itr = companies.keySet().iterator();
            while (itr.hasNext()) {
                Company company = companies.get(itr.next());
                if (company.isDefault())
                    return company;
            }
            return null;
        }
    }

    public synchronized static int getSize() {
        synchronized (companies) {
            return companies.size();
        }
    }

    /**
     * Iterates over a copy of the keys, so callers can keep iterating while the table changes.
     */
    public synchronized static Iterator<Integer> getIterator() {
        synchronized (companies) {
            return new ArrayList<>(companies.keySet()).iterator();
        }
    }

    /**
     * The list is a copy, but it holds the same Company objects, so changes to them show up in the
     * registry.
     */
    public synchronized static Collection<Company> getCompanies() {
        synchronized (companies) {
            return new ArrayList<>(companies.values());
        }
    }

    /**
     * Returns the live table itself; the lock is released on return, and any change made through
     * it alters the registry directly.
     */
    public synchronized static Hashtable<Integer, Company> getAllCompanies() {
        synchronized (companies) {
            return companies;
        }
    }

    /**
     * Ids are widened to long; an empty list means nothing is selected.
     */
    public synchronized static ArrayList<Long> getSelectedCompaniesIds() {
        ArrayList<Long> list = new ArrayList<>();
        Iterator<Integer> itr = companies.keySet().iterator();
        while (itr.hasNext()) {
            Company comp = companies.get(itr.next());
            if (comp.isSelected())
                list.add((long) comp.id);
        }
        return list;
    }

    public synchronized static boolean isEmpty() {
        synchronized (companies) {
            return companies.size() == 0;
        }
    }

    public synchronized static boolean hasRsoSupport() {
        synchronized (companies) {
            Iterator<Integer> itr = companies.keySet().iterator();
            while (itr.hasNext()) {
                Company comp = companies.get(itr.next());
                if (comp.hasRso) {
                    return true;
                }
            }
            return false;
        }
    }

    public synchronized static boolean hasLpbPaymentSupport() {
        synchronized (companies) {
            Iterator<Integer> itr = companies.keySet().iterator();
            while (itr.hasNext()) {
                Company comp = companies.get(itr.next());
                if (comp.hasLpbPaymentSupport()) {
                    return true;
                }
            }
            return false;
        }
    }


}
