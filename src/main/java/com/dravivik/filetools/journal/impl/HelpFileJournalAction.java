/*
 * Prints the bundled help text line by line through info and returns true. If reading fails, the
 * exception goes to error and the method returns false.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.resources.Resources;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class HelpFileJournalAction extends AbstractFileJournalAction {

    public boolean execute() throws Exception {
        String res = Resources.FILEJOURNALIZER_HELP_TXT;
        // The resource name is resolved relative to this class.
        URL url = getClass().getResource(res);
        if (url == null) {
            error("Missing help resource: " + res);
        }
        try {
            // Each line is passed to info as it is read, with the line terminator stripped.
            InputStream in = url.openStream();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                try {
                    for (;;) {
                        String s = reader.readLine();
                        if (s == null)
                            break;
                        info(s);
                    }
                } finally {
                    reader.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure while opening or reading is reported and turns into a false result.
            error(e);
            return false;
        }
        return true;
    }
}
