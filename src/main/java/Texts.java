import java.util.Hashtable;

/**
 * The game's texts: group n is the resource /Res/text<n>.txt, one "index=text" entry a line.
 */
final class Texts {
    private static Hashtable groups = new Hashtable();

    public static final String get(int group, int index) {
        Hashtable texts = (Hashtable) groups.get(new Integer(group));
        if (texts == null) {
            // Each group is loaded once and cached, including the empty table of a missing
            // resource.
            texts = load("/Res/text" + group + ".txt");
            groups.put(new Integer(group), texts);
        }
        String text = (String) texts.get(new Integer(index));
        // A missing index gives "", never null.
        return text == null ? "" : text;
    }

    /**
     * Reads a UTF-8 list of "index=text" lines into a table by index; a missing resource gives an
     * empty table.
     */
    static final Hashtable load(String name) {
        Hashtable table = new Hashtable();
        try {
            String all = new String(DataUtil.readResource(name), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                // trim also drops a '\r' before the '\n'.
                String line = all.substring(start, end).trim();
                int eq = line.indexOf('=');
                // Lines with no key or no '=' are skipped. A non-numeric key throws, ending the
                // read but keeping earlier entries.
                if (eq > 0) {
                    table.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
                }
                start = end + 1;
            }
        } catch (Exception e) {
            System.out.println("eroare la citirea textelor " + name + " " + e);
        }
        return table;
    }
}
