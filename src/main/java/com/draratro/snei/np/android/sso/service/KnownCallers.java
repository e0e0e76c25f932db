/*
 * Holds a fixed table of package-name and signature-hash pairs and answers whether a given pair is
 * in it. The static isKnown and the instance isKnownCaller give the same answer. A package may be
 * listed with more than one hash, and one hash may serve several packages.
 */
package com.draratro.snei.np.android.sso.service;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * A verifier for known callers, matched by package name and signature hash.
 */
public class KnownCallers {
	/**
	 * Filled once by the static block and never changed afterwards.
	 */
	private final static List<Pair<String, String>> callers = new ArrayList<Pair<String, String>>();
	static {
		callers.add(new Pair<String, String>("com.scee.psxandroid",
				"AC8E2694519FD54D3A3F92086B629DCA8FDFFE89"));
		callers.add(new Pair<String, String>("com.scee.psxandroid",
				"A76365A6C2A4D137795B746D341F95138039DB71"));

		callers.add(new Pair<String, String>("com.ralverio.remoteplay",
				"E99957023163A76C7FF9E01E355661D75BCBCC34"));
		callers.add(new Pair<String, String>("com.ralverio.mobile2ndscreen",
				"AC8E2694519FD54D3A3F92086B629DCA8FDFFE89"));
	}
	
	static boolean isKnown(String packageName, String signature) {
		for (Pair<String, String> caller : callers) {
			if (caller.first.equals(packageName)) {
				// Package names must match exactly, but the hash comparison ignores letter case,
				// so a hash differing only in case still matches.
				if (caller.second.equalsIgnoreCase(signature)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isKnownCaller(String packageName, String signature) {
		return isKnown(packageName, signature);
	}
}
