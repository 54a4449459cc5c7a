/*
 * Loads a licence as an XML document and checks it against a key regenerated from its own fields
 * and the running bundle's version. readFile, generateDemoLicence or the copy constructor fill the
 * shared document, getLicenceField reads from it, and check compares the loaded key with one
 * rebuilt by a copy. A document left null makes every field lookup return an empty string, so
 * checks on such a licence fail rather than throw.
 */
package de.galdenia.prod.sunbow.core.licence;

import de.galdenia.prod.sunbow.core.CorePlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Plugin;

public class SunBowLicence {

    /**
     * Parsed licence; null until a read succeeds and again after a failed read.
     */
    Document document = null;

    public SunBowLicence() {
    }

    /**
     * Builds a reference licence: the expires, ip and serialnumber fields of the given licence
     * plus its product and version feed Licence.getLicenceKey, whose string result is parsed as
     * XML, and check compares its key field with the original's.
     */
    public SunBowLicence(SunBowLicence licence) {
        Licence lic = new Licence();
        lic.expiration = licence.getLicenceField("expires");
        lic.ip = licence.getLicenceField("ip");
        lic.serial = licence.getLicenceField("serialnumber");
        String licString = lic.getLicenceKey(licence.getLicenceField("product"), licence.getLicenceField("majorversion"),
                licence.getLicenceField("minorversion"));
        try {
            readLicence(new ByteArrayInputStream(licString.getBytes()));
        } catch (DocumentException e) {
            CorePlugin.log(e);
            // With no document the reference key is an empty string, which a non-empty loaded key
            // cannot match.
            document = null;
        }
    }

    /**
     * Looks first for licence.xml at the bundle root, and on any exception falls back to
     * licence.xml in the plugin state location; returns false only when neither copy can be read.
     */
    public boolean readFile() {
        try {
            URL url = new URL(CorePlugin.getPlugin().getBundle().getEntry("/"), "licence.xml");
            readLicence(url.openStream());
            return true;
        } catch (Exception e) {
            try {
                File file = ((Plugin) CorePlugin.getPlugin()).getStateLocation().append("licence.xml").toFile();
                if (file.exists()) {
                    readLicence(new FileInputStream(file));
                    return true;
                } else {
                    return false;
                }

            } catch (Exception ex) {
                document = null;
                return false;
            }

        }
    }

    private void readLicence(InputStream input) throws DocumentException {
        SAXReader reader = new SAXReader();
        document = reader.read(input);
    }

    /**
     * Writes a fresh key for the product name and the bundle's major and minor version to the
     * state location file, then loads that file, so a later readFile finds it through its fallback
     * path.
     */
    public void generateDemoLicence() throws Exception {

        Licence lic = new Licence();
        String licKey = lic.getLicenceKey("sunBow", Integer.toString(CorePlugin.getPlugin().getBundle()
                .getVersion().getMajor()),
                Integer.toString(CorePlugin.getPlugin().getBundle().getVersion().getMinor()));

        try {
            File file = ((Plugin) CorePlugin.getPlugin()).getStateLocation().append("licence.xml").toFile();
            FileWriter writer = new FileWriter(file);
            writer.write(licKey);
            writer.close();
            readLicence(new FileInputStream(file));

        } catch (Exception e) {
            CorePlugin.log(e);
            // The exception is logged and rethrown, so the caller still sees the failure.
            throw e;
        }
    }

    /**
     * The product value is an attribute of the root element and can be null if absent; every other
     * name is a child element whose text is returned, or an empty string when missing.
     */
    public String getLicenceField(String name) {
        if (document == null)
            return "";
        if (name.equals("product")) {
            return document.getRootElement().attributeValue("product");
        } else {
            Element elem = document.getRootElement().element(name);
            if (elem != null)
                return elem.getText();
            else
                return "";
        }
    }

    /**
     * Checks run in order and stop at the first failure: key, product name, exact major and minor
     * version match with the running bundle, then expiry.
     */
    public void check() throws SunBowLicenceException {
        SunBowLicence lic = new SunBowLicence(this);
        if (!getLicenceField("key").equals(lic.getLicenceField("key"))) {
            throw new SunBowLicenceException("Licence key is not correct");
        }

        if (!getLicenceField("product").equals("sunBow")) {
            throw new SunBowLicenceException("Produkt field is not correct");
        }

        if (Integer.parseInt(getLicenceField("majorversion")) == CorePlugin.getPlugin().getBundle()
                .getVersion().getMajor()
                && Integer.parseInt(getLicenceField("minorversion")) == CorePlugin.getPlugin().getBundle()
                        .getVersion().getMinor()) {
        } else {
            throw new SunBowLicenceException("Version field is not correct");
        }

        String expiresString = getLicenceField("expires");
        // The word never in any letter case turns off the expiry check.
        if (!expiresString.equalsIgnoreCase("never")) {
            // The date parses to midnight at the start of the given day, so the licence already
            // fails on that day; the parser is lenient, so a day of 32 rolls into the next month.
            SimpleDateFormat dateParser = new SimpleDateFormat("dd.MM.yyyy");
            Calendar expires = Calendar.getInstance();
            try {
                expires.setTime(dateParser.parse(expiresString));
            } catch (ParseException e) {
                throw new SunBowLicenceException("Can not parse expires date");
            }
            if (Calendar.getInstance().after(expires))
                throw new SunBowLicenceException("sunBow version expired");
        }
    }

}
