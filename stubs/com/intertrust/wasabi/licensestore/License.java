// Stand-in for Intertrust Wasabi's License: not the real library; one row of the stand-in
// runtime's license table.
package com.intertrust.wasabi.licensestore;

import java.util.Arrays;

public class License {

    private final int id;
    final String[] contentIds;
    private final long notAfter;

    License(int id, String[] contentIds, long notAfter) {
        this.id = id;
        this.contentIds = contentIds;
        this.notAfter = notAfter;
    }

    public int getId() {
        return id;
    }

    public long getNotAfter() {
        return notAfter;
    }

    @Override
    public String toString() {
        return "License{id=" + id + ", contentIds=" + Arrays.toString(contentIds) + ", notAfter=" + notAfter + "}";
    }
}
