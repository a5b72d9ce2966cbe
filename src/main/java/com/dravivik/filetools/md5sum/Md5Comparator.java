/*
 * Compares several md5sum listings given as arguments. Each listing is indexed by path, and the
 * sorted union of all paths is classified. A path is equal when every listing has it with one
 * checksum; otherwise the checksum shared by the most listings wins. The report counts missing
 * entries and best and alternative sources, then says which paths to copy from the winning listing
 * into each listing that lacks the path or differs. Md5File objects are map keys by identity,
 * since Md5File does not override equals or hashCode.
 */
package com.dravivik.filetools.md5sum;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Compares multiple md5sum text files. Each line must contain only the md5sum
 * value and the relative path.
 *
 */
public class Md5Comparator {

    /**
     * Exits with 0 after a completed comparison or the usage text, and with 1 after any Throwable,
     * including a malformed or duplicate line. Every listing is read as UTF-8.
     */
    public static void main(String[] args) {
        try {
            if (args.length > 0) {
                String charset = "UTF-8";

                int fileCount = args.length;
                Md5File[] md5Files = new Md5File[fileCount];
                for (int i = 0; i < fileCount; i++) {
                    String path = args[i];
                    File file = new File(path);
                    System.out.println("Reading: " + file);
                    Md5File md5File = new Md5File(file, charset);
                    System.out.println("Entries: " + md5File.getEntryCount());
                    md5Files[i] = md5File;
                }

                Md5Comparator cmp = new Md5Comparator();
                cmp.compareMd5Files(md5Files);
            } else {
                System.out.println("Syntax: FileChecker [md5-file1] [md5-file2] ...");
            }
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }

    /**
     * A path listed twice in one listing throws, which aborts the whole run through main.
     */
    protected Map createPathToEntryMap(Md5File md5File) throws Exception {
        Map map = new HashMap();
        int entryCount = md5File.getEntryCount();
        for (int i = 0; i < entryCount; i++) {
            Md5Entry entry = md5File.getEntryAt(i);
            String path = entry.getFilePath();
            if (map.containsKey(path)) {
                throw new IOException("Duplicate file path: " + path);
            }
            map.put(path, entry);
        }
        return map;
    }

    public void compareMd5Files(Md5File[] md5Files) throws Exception {
        // A TreeSet keeps the paths sorted, so every per-path report is in lexicographic order.
        Set pathSet = new TreeSet();
        int fileCount = md5Files.length;
        Map[] md5Maps = new Map[fileCount];
        for (int i = 0; i < fileCount; i++) {
            Map md5Map = createPathToEntryMap(md5Files[i]);
            md5Maps[i] = md5Map;
            pathSet.addAll(md5Map.keySet());
        }

        System.out.println("-------------------------------");
        System.out.println("Total number of paths: " + pathSet.size());

        List[] missingPaths = new List[fileCount];
        for (int i = 0; i < fileCount; i++) {
            missingPaths[i] = new LinkedList();
        }
        List equalPaths = new LinkedList();

        Map bestMap = new HashMap();
        Map checkMap = new HashMap();
        Iterator pathIterator = pathSet.iterator();
        while (pathIterator.hasNext()) {
            String path = (String) pathIterator.next();

            // Reused for each path, mapping each checksum to the listings that carry it, in
            // argument order.
            checkMap.clear();
            boolean missing = false;

            for (int i = 0; i < fileCount; i++) {
                Map md5Map = md5Maps[i];

                Md5Entry entry = (Md5Entry) md5Map.get(path);
                if (entry == null) {
                    missingPaths[i].add(path);
                    missing = true;
                } else {
                    String checksum = entry.getChecksum();
                    List list = (List) checkMap.get(checksum);
                    if (list == null) {
                        list = new LinkedList();
                        checkMap.put(checksum, list);
                    }
                    list.add(md5Files[i]);
                }
            }

            // analyze checksum(s)
            int checksumCount = checkMap.size();
            if (checksumCount < 1) {
                throw new IllegalStateException("No checksum(s) for path: " + path);
            }
            // For example, with three listings that all agree, the path is equal. If only two have
            // it, with the same checksum, missing is set, so the path still gets a best list and
            // the third listing later receives a copy.
            if (checksumCount == 1 && !missing) {
                equalPaths.add(path);
                continue;
            }

            // analyze best checksum(s)
            int bestCount = 0;
            List bestList = null;
            Iterator it = checkMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) it.next();
                List list = (List) mapEntry.getValue();
                int size = list.size();
                if (size > bestCount) {
                    bestCount = size;
                    bestList = list;
                }
            }

            if (bestList == null) {
                throw new IllegalStateException("No checksum(s) for path: " + path);
            }
            // Only paths that are missing somewhere or disagree get an entry here; equal paths
            // never do.
            bestMap.put(path, bestList);
        }

        System.out.println("Number of equal entries: " + equalPaths.size());
        System.out.println("-------------------------------");

        for (int i = 0; i < fileCount; i++) {
            System.out.println("Summary: " + md5Files[i].getFile());
            System.out.println("Number of missing entries: " + missingPaths[i].size());
            System.out.println("-------------------------------");
        }

        Map bestSourceMap = new HashMap();
        Map alternativeSourceMap = new HashMap();
        Iterator bestPathIterator = pathSet.iterator();
        while (bestPathIterator.hasNext()) {
            String path = (String) bestPathIterator.next();
            List bestList = (List) bestMap.get(path);
            if (bestList == null) {
                continue;
            }
            // The first listing in a best list, the lowest argument index in that group, is
            // counted as the best source; the others are alternatives.
            int index = 0;
            Iterator it = bestList.iterator();
            while (it.hasNext()) {
                Md5File md5File = (Md5File) it.next();

                if (index == 0) {
                    List list = (List) bestSourceMap.get(md5File);
                    if (list == null) {
                        list = new LinkedList();
                        bestSourceMap.put(md5File, list);
                    }
                    list.add(path);
                } else {
                    List list = (List) alternativeSourceMap.get(md5File);
                    if (list == null) {
                        list = new LinkedList();
                        alternativeSourceMap.put(md5File, list);
                    }
                    list.add(path);
                }

                index++;
            }
        }

        for (int i = 0; i < fileCount; i++) {
            Md5File md5File = md5Files[i];
            List list = (List) bestSourceMap.get(md5File);
            int size = (list == null) ? 0 : list.size();
            System.out.println("Best sources: " + md5File.getFile() + " => " + size + " files");
        }
        System.out.println("-------------------------------");

        for (int i = 0; i < fileCount; i++) {
            Md5File md5File = md5Files[i];
            List list = (List) alternativeSourceMap.get(md5File);
            int size = (list == null) ? 0 : list.size();
            System.out.println("Alternative sources: " + md5File.getFile() + " => " + size + " files");
        }
        System.out.println("-------------------------------");

        Map[] bestCopyMaps = new Map[fileCount];
        for (int i = 0; i < fileCount; i++) {
            bestCopyMaps[i] = new HashMap();
        }

        Iterator copyPathIterator = pathSet.iterator();
        while (copyPathIterator.hasNext()) {
            String path = (String) copyPathIterator.next();

            // most updated file for the path
            List bestList = (List) bestMap.get(path);
            if (bestList == null || bestList.isEmpty()) {
                continue;
            }
            // The copy source for the path is the same first listing that was counted as its best
            // source.
            Md5File md5File = (Md5File) bestList.get(0);
            // Found by reference, matching the identity keys used throughout.
            int index = -1;
            for (int i = 0; i < fileCount; i++) {
                if (md5File == md5Files[i]) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                throw new IllegalStateException("Md5File: " + md5File + ", Path: " + path);
            }
            Map md5Map = md5Maps[index];
            Md5Entry entry = (Md5Entry) md5Map.get(path);
            if (entry == null) {
                throw new IllegalStateException("Md5File: " + md5File + ", Path: " + path + ", Entry=" + entry);
            }
            String checksum = entry.getChecksum();

            // mismatches
            for (int i = 0; i < fileCount; i++) {
                if (i == index) {
                    continue;
                }
                Map otherMap = md5Maps[i];
                Md5Entry mismatchEntry = (Md5Entry) otherMap.get(path);
                if (mismatchEntry != null) {
                    String mismatchChecksum = mismatchEntry.getChecksum();
                    // A listing already in the winning group needs no copy; a listing that lacks
                    // the path, or has another checksum, is added under the source. For example,
                    // with the best list [0, 1], only listing 2 gets the path.
                    if (checksum.equals(mismatchChecksum)) {
                        continue;
                    }
                }

                Map mismatchMap = bestCopyMaps[i];

                List list = (List) mismatchMap.get(md5File);
                if (list == null) {
                    list = new LinkedList();
                    mismatchMap.put(md5File, list);
                }
                list.add(path);
            }
        }

        // Output is grouped by target listing; sources within a target come in HashMap order.
        for (int i = 0; i < fileCount; i++) {
            Md5File target = md5Files[i];
            Map mismatchMap = bestCopyMaps[i];
            Iterator it = mismatchMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Md5File source = (Md5File) entry.getKey();
                List list = (List) entry.getValue();

                // source and target print as their file paths through Md5File.toString.
                System.out.println("Best copy " + list.size() + " files from " + source + " to " + target);
                boolean dump = true;
                if (dump) {
                    Iterator pathIt = list.iterator();
                    while (pathIt.hasNext()) {
                        String path = (String) pathIt.next();
                        System.out.println(path);
                    }
                    System.out.println("-------------------------------");
                }
            }
        }

        System.out.println("Compare completed.");
    }
}
