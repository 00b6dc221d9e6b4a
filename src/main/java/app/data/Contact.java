/*
 * Holds one contacts row, with keys filled only by ContactDao.findContact, and picks a display
 * color for a name from a fixed palette of five.
 */
package app.data;

import android.graphics.Color;

public class Contact {
    public static int[] COLORS = new int[] {
            Color.rgb(85, 121, 165),
            Color.rgb(147, 85, 165),
            Color.rgb(165, 85, 85),
            Color.rgb(85, 165, 121),
            Color.rgb(26, 115, 147)
    };

    public long id;
    public String account;
    public String name;
    public ContactKeys keys;

    public long getId() {
        return id;
    }

    public Contact(long id, String account, String name) {
        this.id = id;
        this.account = account;
        this.name = name;
    }
    /**
     * Hashes as color*8191 XOR char, because (c<<13)-c is c*8191, with int wraparound. An empty
     * name keeps 2503, and 2503 % 5 = 3 selects COLORS[3]. The name must not be null.
     */
    public static int colorFor(String name) {
        int color = 2503;

        final int l = name.length();
        for (int i = 0; i < l; i += 1) {
            color = ((color << 13) - color) ^ name.charAt(i);
        }

        return COLORS[Math.abs(color) % COLORS.length];
    }
}
