/*
 * Converts between non-negative ints and uppercase base-36 strings over digits 0-9 then A-Z, for
 * registry table suffixes. Any character outside that set, lowercase included, is rejected.
 */
package kd.bos.db.temptable.pk.registry.db;

import java.util.HashMap;
import java.util.Map;

final class IntBase36Coder
{
    private static final char[] CHARS =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private static final int RADIX = CHARS.length;

    private static final Map<Character, Integer> KV_MAP =
        new HashMap<>(RADIX);

    static
    {
        int i = 0;
        for (char ch : CHARS)
        {
            KV_MAP.put(ch, i++);
        }
    }

    static int toInt(String s)
    {
        int v = 0;
        for (char ch : s.toCharArray())
        {
            Integer iv = KV_MAP.get(ch);
            if (iv == null)
            {
                throw new IllegalArgumentException(s + " has unreconized character: " + ch);
            }
            // Horner evaluation: "1Z" gives 1×36 + 35 = 71.
            v = v * RADIX + iv;
        }
        return v;
    }

    static String toString(int v)
    {
        StringBuilder sb = new StringBuilder(6);
        // do-while so that 0 yields "0". Digits come out least significant first and are reversed:
        // 71 gives "Z1", then "1Z".
        do
        {
            int mod = v % RADIX;
            sb.append(CHARS[mod]);
            v /= RADIX;
        } while (v != 0);
        return sb.reverse()
            .toString();
    }
}
