/*
 * Browses the device file system through a single JSR-75 FileConnection and returns the URL of the
 * chosen file. The connection is opened on the first navigation and then moved with
 * setFileConnection to each directory or to ".."; while it is null, the roots from
 * AppHolder.app.listRoots() are listed instead. handleCommand reacts to list selections and
 * commands and answers "scd" when the directory changed, after which prepareScreen and
 * populateDisplay build or reuse the List for the new path. Lists are cached by full path in a
 * static table shared by all choosers, so a directory is read from the device only the first time
 * it is shown.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import app.AppInfo;

public final class FileChooser extends ScreenBase implements MenuHandler {

    /**
     * Directory part and entry name as reported by the connection; together they form the full
     * path that is used as the cache key.
     */
    private String currentPath;
    private String currentName;
    private FileConnection connection;
    private String selectedUrl;
    private static final Command upCommand = new Command("Up", Command.BACK, 1);

    private String filter;
    /**
     * Set when the filter pattern started or ended with '*'. A name may then have extra text
     * before, or after, the matched part.
     */
    private boolean prefixMatch = false, suffixMatch = false;
    private String parentName;
    private boolean setDirMode = false;
    private Vector entries;
    /**
     * Points at the static table, so every chooser reads and fills the same cache.
     */
    private Hashtable listCache = sharedListCache;
    private static Hashtable sharedListCache = new Hashtable();

    public FileChooser(LicenceManager owner, String hint, String filter) {
        this(owner, hint, filter, false);
    }

    /**
     * The filter is stripped of a leading and a trailing '*' and the match flags are set; e.g.
     * "*.mp3" leaves ".mp3" with prefixMatch true. A null filter throws on startsWith and is kept
     * as null, which means no filtering.
     */
    private FileChooser(LicenceManager owner, String hint, String filter, boolean setDirectoryMode) {
        super(owner, "File Chooser");


        try {
            if (filter.startsWith("*")) {
                prefixMatch = true;
                filter = filter.substring(1);
            }
            if (filter.endsWith("*")) {
                suffixMatch = true;
                filter = filter.substring(0, filter.length() - 1);
            }

            this.filter = filter;
        } catch (Exception e) {
            this.filter = null; 
        }

        // Only the directory part of the hint, including its trailing '/', is opened. Any failure
        // is ignored, and the chooser then starts at the roots because connection stays null.
        if (hint != null) {
            try {
                String dir = hint;
                if (hint != null) {
                    int i = dir.lastIndexOf('/');
                    if (i >= 0) {
                        dir = dir.substring(0, i + 1); // / at end for dir mode
                    }
                }
                setPath(dir);

            } catch (Exception e) {
            }
        }
    }

    private void setPath(String newPath) throws IOException {

        try {
            if (connection == null) {
                StringBuffer buff = new StringBuffer();
                int i = newPath.indexOf("file:/");  // should start with file: or / must be a fully qualified url
                if (i == -1) {
                    buff.append("file://");
                }
                if (i == -1 && newPath.charAt(0) != '/') {
                    System.out.println("WARNING Added missing leading file seperator in " + newPath);
                    buff.append('/');
                }
                buff.append(newPath);

                connection = (FileConnection) Connector.open(buff.toString(), Connector.READ);

            } else {
                connection.setFileConnection(newPath);

            }
            // getPath gives the directory part and getName the entry name, so their concatenation
            // is the full path used elsewhere.
            currentPath = connection.getPath();
            currentName = connection.getName();

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Directory entries, which end in '/', are always listed. A file is kept only if filter occurs
     * in it, at the start unless prefixMatch is set and at the end unless suffixMatch is set. With
     * ".mp3" and prefixMatch, "song.mp3" is kept and "song.mp3.bak" dropped. Only the first
     * occurrence of filter is tested, and the entry matching currentName is preselected.
     */
    private void populateList(Enumeration list, List view) {
        entries = new Vector();
        for (; list.hasMoreElements(); ) {
            String name = (String) list.nextElement();
            int i;
            if (filter != null && !name.endsWith("/") &&
                    ((i = name.indexOf(filter)) == -1 || (i > 0 && !prefixMatch) || name.length() > (i + filter.length()) && !suffixMatch)) continue;
            view.append(name, null);
            entries.addElement(name);
            if (name.equals(currentName)) view.setSelectedIndex(view.size() - 1, true);
        }
    }

    public final String getURL() {
        return selectedUrl;
    }

    /**
     * Closes and drops the connection before the base class teardown; handleCommand calls this
     * before every "Back" result.
     */
    protected final void destroy() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ignore) {
            }
        }
        connection = null;
        super.destroy();
    }

    /**
     * "Back" ends the chooser, with selectedUrl set only when a file was opened. "scd" asks for
     * the screen to be rebuilt for the new directory, and null means nothing changed. Labels other
     * than the select command are compared by reference against string constants.
     */
    public final String handleCommand(AppInfo e) {
        String result = null;
        String label = e.label;
        if (label == "Cancel") {
            currentPath = null;
            selectedUrl = null;
            destroy();
            result = "Back";
        } else if (e.data instanceof List) {
            List scr = (List) e.data;
            try {
                int i = scr.getSelectedIndex();
                if (i >= 0 && (label.equals(List.SELECT_COMMAND.getLabel()) || label == "Open")) {
                    // The selected text is an entry name relative to the current directory, or a
                    // root name when no connection is open yet, so setPath opens the connection or
                    // moves it there.
                    String newPath = scr.getString(i);
                    boolean dir = newPath.endsWith("/");
                    setPath(newPath);
                    if (!dir) {
                        // The connection now points at the chosen file, so its full URL becomes
                        // the result.
                        selectedUrl = connection.getURL();
                        destroy();
                        result = "Back";
                    } else if (label == "Set Directory") {
                        currentPath += currentName; //further
                        destroy();
                        result = "Back";
                    } else {
                        result = "scd";
                    }
                } else if (label == "Set Directory") {
                    currentPath += currentName; //further
                    destroy();
                    result = "Back";
                } else if (label == parentName || label == "Up") {
                    if (connection != null) {
                        try {
                            String back = currentPath + currentName;
                            // If ".." fails or leaves the path unchanged, the connection is
                            // closed and dropped so the roots list is shown next.
                            setPath("..");
                            String newPath = currentPath + currentName;
                            if (newPath == null || newPath.equals(back)) {
                                throw new Exception();
                            }
                        } catch (Exception ex) {
                            try {
                                connection.close();
                            } catch (Exception ignore) {
                            }
                            // With no connection, populateDisplay lists the roots and offers no Up
                            // command.
                            connection = null; // cd /
                            currentPath = null;
                            currentName = null;
                        }
                        result = "scd";
                    }
                }

            } catch (Exception ex) {
                Log.logError(ex);
            }
        } else {
            result = super.handleCommand(e);
        }
        return result;
    }

    public final void prepareScreen(AppInfo e) {
        String label = e.title;
        try {
            // The chooser's own title marks the first display and "scd" marks a change of
            // directory; the two differ only in the mode value handed back.
            if (label.equals(getTitle())) {
                populateDisplay(e);
                e.mode = 2;
            } else if (label == "scd") {
                populateDisplay(e);
                e.mode = 8;
            } else {
                super.prepareScreen(e);
            }
        } catch (IOException ex) {
            // The screen builders declare no checked exception.
            throw new RuntimeException(ex.toString());
        }

    }

    /**
     * The cache key is the full path, which is empty at the roots. For "/e:/music/rock/" the title
     * becomes "rock/" and parentName "music". At the roots the substring throws, so the title
     * falls back to getTitle() and parentName stays null.
     */
    private void populateDisplay(AppInfo e) throws SecurityException, IOException {
        String key = "" + (currentPath != null ? currentPath : "") + (currentName != null ? currentName : "");
        String path = key;
        List scr;
        String pathTop = null;
        parentName = null;
        try {
            String txt = path.substring(0, path.length() - 1);
            int i = txt.lastIndexOf('/');
            pathTop = path.substring(i + 1);
            int j = txt.substring(0, i - 1).lastIndexOf('/');
            parentName = path.substring(j + 1, i);
        } catch (Exception ignore) {
        }
        if (pathTop == null) pathTop = getTitle();
        e.title = pathTop;

        // A cached List is returned unchanged, without re-reading the directory or re-applying
        // this chooser's filter.
        scr = (List) listCache.get(key);
        if (scr == null) {
            scr = new List(pathTop, List.IMPLICIT);
            listCache.put(key, scr);
            if (connection == null) {
                populateList(AppHolder.app.listRoots(), scr);
            } else {
                populateList(connection.list(), scr);
            }
        }

        e.data = scr;
        // At the roots there is no Up command, and Open is offered only if at least one root was
        // listed.
        if (connection == null) {
            e.extra = new Object[]{scr.size() > 0 ? "Open" : null, ScreenController.backCommand};
        } else {
            e.extra = new Object[]{upCommand, setDirMode ? "Set Directory" : "Open", ScreenController.backCommand};
        }
    }
}
