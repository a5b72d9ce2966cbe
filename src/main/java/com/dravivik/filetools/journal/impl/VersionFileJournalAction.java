/*
 * Logs the program version, falling back to N/A when the lookup returns null or throws any
 * Throwable; it always returns true.
 */
package com.dravivik.filetools.journal.impl;

public class VersionFileJournalAction extends AbstractFileJournalAction {

    public boolean execute() throws Exception {
        String version = null;
        try {
            version = VersionUtil.getVersion();
        }
        catch(Throwable e) {
        }
        if(version == null) {
            version = "N/A";
        }
        String versionInfo = "Version: file-journalizer " + version;
        info(versionInfo);
        return true;
    }
}
