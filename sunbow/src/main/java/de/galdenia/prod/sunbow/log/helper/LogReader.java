package de.galdenia.prod.sunbow.log.helper;

import de.galdenia.prod.sunbow.log.LogPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;

/**
 * Reads a log file into table rows. A row is a String array: the values of the columns, then
 * the whole line, then the lines that follow it up to the next entry (its stack trace).
 */
public class LogReader {

    private int size = 0;

    /**
     * Reads the rows of the file: one for each line that the regex matches.
     * @param file the log file
     * @param regex the format's regex, one group for each column
     * @param columns the format's columns
     * @return the rows
     */
    public ArrayList read(IFile file, String regex, ArrayList columns) {
        ArrayList rows = new ArrayList();
        try {
            Pattern pattern = Pattern.compile(regex);
            size = pattern.matcher("").groupCount() + 1;
            BufferedReader reader = new BufferedReader(new InputStreamReader(file.getContents(), file.getCharset()));
            String[] row = null;
            StringBuffer trace = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    if (row != null)
                        row[row.length - 1] = trace.toString();
                    row = new String[columns.size() + 2];
                    for (int i = 0; i < columns.size(); i++) {
                        String value = i < m.groupCount() ? m.group(i + 1) : null;
                        row[i] = value == null ? "" : value;
                    }
                    row[columns.size()] = line;
                    trace = new StringBuffer();
                    rows.add(row);
                } else if (row != null) {
                    trace.append(line).append('\n');
                }
            }
            if (row != null)
                row[row.length - 1] = trace.toString();
            reader.close();
        } catch (Exception e) {
            LogPlugin.log(e);
        }
        return rows;
    }

    /**
     * The number of results a match gives, the whole line counted.
     */
    public int getSize() {
        return size;
    }
}
