/*
 * Splits a uid string into a Uid in one left-to-right scan. Each '@', ':' or '%' hands the text
 * since the previous separator to readTo, which stores it in the field for the current state, and
 * then selects the version, sid or mid state. The text after the last separator is stored once the
 * loop ends, and parts never reached stay null or 0.
 */
package io.oblevik.runtime.helper.uid;

public final class UidParser {
    private final String uid;
    private String code;
    private String ver;
    private int sid;
    private int mid;
    private enum State { CODE, VER, SID, MID }
    /**
     * Starts at CODE, so text before the first separator is always the code.
     */
    private State state = State.CODE;
    private int pos;

    private UidParser(final String uid) {
        this.uid = uid;
    }

    private Uid parse() {
        for (int ix=0; ix<uid.length(); ix++) {
            final char c = uid.charAt(ix);
            // Example: "A@v1:2%7" gives code "A", version "v1", sid 2, mid 7. Separators may come
            // in any order, and a repeated one lets the later segment overwrite the earlier one.
            switch (c) {
                case '@' : readTo(ix);
                           state = State.VER;
                           break;
                case ':' : readTo(ix);
                           state = State.SID;
                           break;
                case '%' : readTo(ix);
                           state = State.MID;
                           break;
            }
        }
        readTo(uid.length());
        return new Uid(code, ver, sid, mid);
    }

    private void readTo(int ix) {
        switch (state) {
            case CODE: code = uid.substring(pos, ix); break;
            case VER:  ver = uid.substring(pos, ix); break;
            // Empty or non-numeric sid or mid text makes Integer.parseInt throw
            // NumberFormatException; for "A:" the final readTo parses "" and fails.
            case SID:  sid = Integer.parseInt(uid.substring(pos, ix)); break;
            case MID:  mid = Integer.parseInt(uid.substring(pos, ix)); break;
        }
        // Moves past the separator character so it is not part of the next segment.
        pos = ix + 1;
    }

    /**
     * Builds a fresh parser per call because pos, state and the parts live in instance fields.
     */
    public static Uid parseUid(final String uid) {
        return new UidParser(uid).parse();
    }
}
