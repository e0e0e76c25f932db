// Stand-in for Intertrust Wasabi's LicenseStore: not the real library. The licenses live in the
// file "licenses" under the runtime's directory, one per line: id TAB contentId[,contentId..] TAB
// expiry (ms since the epoch).
package com.intertrust.wasabi.licensestore;

import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.Runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the whole license file into a list once, at construction: a missing file gives an empty
 * store, and a line without exactly three tab-separated fields is skipped. New ids are one above
 * the highest id held. Each removal or addition rewrites the full file from the list, and close
 * does nothing.
 */
public class LicenseStore {

    private final File file;
    private final List<License> licenses = new ArrayList<>();

    public LicenseStore() throws ErrorCodeException {
        file = new File(Runtime.getDirectory(), "licenses");
        if (!file.isFile()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (f.length == 3) licenses.add(new License(Integer.parseInt(f[0]), f[1].split(","), Long.parseLong(f[2])));
            }
        } catch (IOException | NumberFormatException e) {
            throw new ErrorCodeException(Runtime.ERROR_INVALID_PARAMETER, "unreadable license store: " + e.getMessage());
        }
    }

    public String[] findContentIdsByLicense(int licenseId) {
        for (License license : licenses) {
            if (license.getId() == licenseId) return license.contentIds.clone();
        }
        return new String[0];
    }

    public License[] findLicensesByContentIds(String[] contentIds) {
        List<License> found = new ArrayList<>();
        for (License license : licenses) {
            if (!java.util.Collections.disjoint(Arrays.asList(license.contentIds), Arrays.asList(contentIds))) found.add(license);
        }
        return found.toArray(new License[0]);
    }

    public void removeLicense(int licenseId) throws ErrorCodeException {
        licenses.removeIf(license -> license.getId() == licenseId);
        save();
    }

    /** Stand-in only: stores a license (Runtime.processServiceToken). */
    public License addLicense(String[] contentIds, long notAfter) throws ErrorCodeException {
        int id = 1;
        for (License license : licenses) id = Math.max(id, license.getId() + 1);
        License license = new License(id, contentIds, notAfter);
        licenses.add(license);
        save();
        return license;
    }

    private void save() throws ErrorCodeException {
        StringBuilder sb = new StringBuilder();
        for (License license : licenses) {
            sb.append(license.getId()).append('\t').append(String.join(",", license.contentIds)).append('\t').append(license.getNotAfter()).append('\n');
        }
        try {
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ErrorCodeException(Runtime.ERROR_INVALID_PARAMETER, "cannot write license store: " + e.getMessage());
        }
    }

    public void close() {
    }
}
