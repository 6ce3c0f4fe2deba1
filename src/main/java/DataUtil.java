import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Track data: the current track's resource names and its tables of shorts.
 */
final class DataUtil {
    /** One-based number of the current track. */
    public static int trackNumber = 1;
    private static int listTrack;
    private static Hashtable names;

    public int rowCount;
    public short[][] rows;

    /**
     * Loads the table named by resource id: row count and column count, then the rows, every
     * value a short with its low byte first.
     */
    public DataUtil(byte id) throws IOException {
        byte[] data = readResource(getString(id));
        // Header of two shorts, then the values. With 3 columns, row 1 column 0 is at 4 + (1 * 3 +
        // 0) * 2 = 10.
        rowCount = readShort(data, 0, (byte) 1);
        int columns = readShort(data, 2, (byte) 1);
        rows = new short[rowCount][columns];
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columns; j++) {
                rows[i][j] = readShort(data, 4 + (i * columns + j) * 2, (byte) 1);
            }
        }
    }

    /**
     * The resource name with this id in the current track's list, /Res/track<n>.txt.
     */
    public static final String getString(byte id) {
        // The list is reread only when trackNumber has changed since the last load.
        if (names == null || listTrack != trackNumber) {
            names = Texts.load("/Res/track" + trackNumber + ".txt");
            listTrack = trackNumber;
        }
        return (String) names.get(new Integer(id));
    }

    /**
     * flag 1: low byte first; any other flag: high byte first.
     */
    public static final short readShort(byte[] data, int offset, byte flag) {
        if (flag == 1) {
            // Only the low byte is masked; the high byte's sign goes into the short. Bytes 0x34,
            // 0x12 give 0x1234.
            return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
        }
        return (short) ((data[offset + 1] & 0xFF) | (data[offset] << 8));
    }

    public static final byte[] readResource(String name) throws IOException {
        InputStream is = DataUtil.class.getResourceAsStream(name);
        if (is == null) {
            throw new IOException("eroare: resursa lipseste " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = is.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        is.close();
        return out.toByteArray();
    }
}
