/*
 * Keeps an ordered list of companies and steps through it cyclically, wrapping at both ends; a
 * null current company starts at the first entry.
 */
package com.dranodor.core.utils;

import com.dranodor.core.companies.Company;

import java.util.ArrayList;
import java.util.List;

public class ActiveCompanyPicker {
	
	private List<Company> companies = new ArrayList<>();

	public int getCount() {
		return companies.size();
	}
	
	public void clear() {
		companies.clear();
	}
	
	public void add(Company c) {
		companies.add(c);
	}
	
	public Company getNext(Company c) {
		Company company; 
		
		// On an empty list, get(0) throws IndexOutOfBoundsException.
		if (c == null) {
			company = companies.get(0);
		} else {
			
			// indexOf uses equals and gives -1 for a company not in the list, so getNext then
			// returns the first; with three companies, index 2 steps to 3 and wraps to 0.
			int index = companies.indexOf(c);
			index++;
			
			company = (index >= companies.size()) ? companies.get(0)
					: companies.get(index);
		}

		return company;
	}
	
	public Company getPrev(Company c) {
		Company company; 
		
		if (c == null) {
			company = companies.get(0);
		} else {
			
			int index = companies.indexOf(c);
			// An absent company's -1 becomes -2, which picks the last entry.
			index--;
			
			company = (index < 0) ? companies.get(companies.size() - 1) : companies.get(index);
		}

		return company;
	}
}
