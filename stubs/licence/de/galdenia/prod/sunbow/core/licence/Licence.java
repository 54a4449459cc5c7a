/*
 * STAND-IN: the maker's licence-key code can't be had. This replacement has only the members
 * SunBowLicence calls and always refuses: it makes no licence key, so no licence passes
 * SunBowLicence.check().
 */
package de.galdenia.prod.sunbow.core.licence;

public class Licence {
    public String expiration = null;
    public String ip = null;
    public String serial = null;

    public String getLicenceKey(String product, String majorVersion, String minorVersion) {
        throw new UnsupportedOperationException("No licence key can be made: the licence code is a stand-in that refuses");
    }
}
