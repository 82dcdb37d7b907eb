package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import collection.Counter;

import text.Strings;

/**
 * Parcel section
 */
public final class ParcelSection extends ParcelBase {

    public final String prefix;
    public final Parcel parcel;
    /**
     * Each entry is an int length, an int key and a payload. The length counts from the entry
     * start and includes the header.
     */
    public final SparseIntArray keyOffsets = new SparseIntArray();
    public final int startPosition, endPosition;

    public int currentKey = -1;
    public int position;
    public int lastKey = -1;

    /**
     * Creates a section from the parcel's current position to the end of its data.
     *
     * @param src the Parcel
     */
    public ParcelSection(Parcel src) {
        this(src, src.dataPosition(), src.dataSize(), "", new Counter(0), new Counter(0), new Counter(0));
    }

    /**
     * Creates a new parcel section.
     *
     * @param seg     the parcel
     * @param offset  the position from which we should read.
     * @param end     the position at which the section ends.
     * @param indent  the indent prefix of this section.
     */
    public ParcelSection(Parcel seg, int offset, int end, String indent, Counter filePtr,
                          Counter offsets, Counter lengths) {
        super(filePtr, offsets, lengths);
        parcel = seg;
        startPosition = offset;
        endPosition = end;
        position = startPosition;
        prefix = indent;
    }

    /**
     * Creates a child section starting at the parcel's current position, with a deeper indent.
     *
     * @return a new Parcel section
     */
    @Override
    public final ParcelSection fork() {
        final Parcel parcel = this.parcel;
        final int parcelPos = parcel.dataPosition();
        // After seekKey finds a key, the parcel is at that entry's payload and position is at its
        // end, so the child covers just that payload. If nothing has been read yet, the child runs
        // to this section's end.
        final int end = position == startPosition ? endPosition : position;
        return new ParcelSection(parcel, parcelPos, end,
                Strings.appendTwoStrings(new StringBuilder(), prefix, "  "),
                readCounter, writeCounter, typeCounter);
    }

    /**
     * Advances through the section until the given key is reached.
     *
     * @param key  the key to seek
     * @return true if the key exists in this parcel section
     */
    @Override
    public final boolean seekKey(int key) {
        // Keys are compared as decimal strings and the scan only moves forward. The initial -1
        // sorts before any digit. Example: at key 2, seeking 10 returns false, since "2" > "10".
        while (position < endPosition) {
            if (lastKey == key) return true;
            int compare = String.valueOf(lastKey).compareTo(String.valueOf(key));
            if (compare > 0) return false;

            // read next
            int pos = position;
            Parcel p = parcel;
            p.setDataPosition(pos);
            int length = p.readInt();
            lastKey = p.readInt();
            position += length;
        }
        return lastKey == key;
    }

    /**
     * Closes the previous key's entry by writing its length, then writes the given key.
     *
     * @param key the key to write to chunk
     */
    @Override
    public final void writeKey(int key) {
        // Writes the previous entry's length. Example: an entry at offset 100 with a 12-byte
        // payload ends at 120 and gets length 20.
        if (currentKey >= 0) {
            int start = keyOffsets.get(currentKey);
            Parcel p = parcel;
            int end = p.dataPosition();
            p.setDataPosition(start);
            p.writeInt(end - start);
            p.setDataPosition(end); // go to end
        }

        currentKey = key;
        // A repeated key overwrites its offset. The 0 placeholder is replaced only when the next
        // writeKey closes this entry.
        keyOffsets.put(key, parcel.dataPosition());

        Parcel p = parcel;
        p.writeInt(0);
        p.writeInt(key);
    }
}
