package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class InfoScreen {

    private static Font titleFont;
    private static Font bodyFont;
    private static Font smallFont;
    private LicenceManager page;
    private boolean compact;
    private int maxHeight;

    public InfoScreen(LicenceManager page, boolean compact) {
        this.page = page;
        this.compact = compact;
        // Reads the usable screen height from a throwaway form, which later limits the logo size.
        maxHeight = (new Form("test")).getHeight();
    }

    public final Object[] getItems() {
        if (titleFont == null) {
            titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_BOLD,
                    Font.SIZE_LARGE);
            bodyFont = Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_PLAIN, 0);
            smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        Vector items = new Vector();
        String imageFile = page.getLogoPath(compact);
        Image image = null;
        if ((image = LicenceManager.getImage(imageFile)) != null) {
            int h = image.getHeight();
            // The logo is kept only if three copies of it fit in the screen height. With maxHeight
            // 300, a 100-pixel image is kept and a 101-pixel one is dropped.
            if (h * 3 <= maxHeight) {
                ImageItem iitem = new ImageItem("", image,
                        ImageItem.LAYOUT_2
                                | ImageItem.LAYOUT_CENTER
                                | ImageItem.LAYOUT_NEWLINE_BEFORE
                                | ImageItem.LAYOUT_NEWLINE_AFTER,
                        null);
                items.addElement(iitem);
            }
        }
        addHeader(items);
        page.appendExpiryNote(items);

        String idFragment = "";
        String pageid = page.getDeviceId();
        if (pageid != null) {
            idFragment = "\nID " + pageid;
        }
        // With no device id an empty string is added, and it later becomes an empty text item.
        items.addElement(idFragment);
        items.addElement("mlib " + BuildInfo.libVersion);

        Describable describable;
        // Upgrade text is parsed into pieces only when the page is Describable and reports itself
        // visible.
        if (page instanceof Describable
                && (describable = (Describable) page).isVisible()) {
            String desc = describable.getUpgradeInfo();
            Object[] pieces = ScreenController.parseItems(desc);
            for (int i = 0; i < pieces.length; i++) {
                items.addElement(pieces[i]);
            }
        }

        items.addElement(createText(page.getCopyright()));
        String link = "http://" + page.getVersionName();
        int size = items.size();
        for (int i = 0; i < size; ++i) {
            Object obj = items.elementAt(i);
            if (obj instanceof String) {
                String line = (String) obj;
                if (line.startsWith("http://")) {
                    continue;
                }
                items.setElementAt(createText(line), i);
            }
        }
        // The Integer and the link are added after the conversion, so both reach the caller as raw
        // objects.
        items.addElement(new Integer(3401));
        items.addElement(link);

        Object[] titems = new Object[items.size()];
        items.copyInto(titems);
        return titems;
    }

    private static Item createText(String str) {
        StringItem item = new StringItem(null, str);
        item.setLayout(Item.LAYOUT_2
                | Item.LAYOUT_CENTER
                | Item.LAYOUT_EXPAND
                | Item.LAYOUT_NEWLINE_BEFORE);
        return item;
    }

    /**
     * Adds three lines. The first is the app name. The second is the version, with the build
     * suffix only when it differs from the app name ignoring case, followed by the Describable
     * suffix. The third is the build stamp.
     */
    private void addHeader(Vector items) {
        MidletHost app = page.getHost();
        String version = app.getVersion();
        String appname = app.getAppName();
        String libappname = BuildInfo.buildSuffix;
        if (appname.toUpperCase().equals(libappname.toUpperCase())) {
            libappname = "";
        }
        String pagename = "";
        if (page instanceof Describable) {
            pagename = ((Describable) page).getLicenseSuffix();
        }
        // The build number is zero-padded to four digits and joined to the eight-digit date.
        // Separators then go in at fixed positions, so date yyyymmdd with number 905 gives
        // "yyyy-mm-dd 09:05".
        String time = Integer.toString(BuildInfo.buildNumber);
        while (time.length() < 4) {
            time = "0" + time;
        }
        StringBuffer buildstamp = new StringBuffer(BuildInfo.buildDate
                + " " + time);
        buildstamp.insert(4, '-');
        buildstamp.insert(7, '-');
        buildstamp.insert(13, ':');
        items.addElement(appname);
        items.addElement(" "
                + ((version != null) ? "v" + version : "")
                + ((libappname.length() != 0) ? (" " + libappname) : "")
                + " " + pagename);
        items.addElement(buildstamp.toString());
    }

}
