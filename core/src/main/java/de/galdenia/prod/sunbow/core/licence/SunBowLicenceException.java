/*
 * Checked exception carrying the message of a failed licence check.
 */
package de.galdenia.prod.sunbow.core.licence;

public class SunBowLicenceException extends Exception {
    public SunBowLicenceException(String message) {
        super(message);
    }
}
