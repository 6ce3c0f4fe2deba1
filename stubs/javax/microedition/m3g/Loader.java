/*
 * Stand-in for JSR 184 (M3G), which no registry serves: only the members this game calls.
 * Graphics3D draws nothing; see the README.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

/**
 * Reads the uncompressed subset of the JSR 184 file format that the game's models use: Header,
 * Appearance, CompositingMode, PolygonMode, TriangleStripArray, VertexArray and VertexBuffer.
 * Other object types are skipped and stand as null.
 */
public class Loader {
    private static final byte[] IDENTIFIER = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB,
            0x0D, 0x0A, 0x1A, 0x0A };

    private final byte[] data;
    private int pos;
    private final List<Object> objects = new ArrayList<Object>();
    private final List<Object3D> referenced = new ArrayList<Object3D>();

    private Loader(byte[] data) {
        this.data = data;
    }

    /** Returns the loaded objects that no other loaded object refers to. */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new Loader(bytes.toByteArray()).readFile();
    }

    private Object3D[] readFile() throws IOException {
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (data.length <= i || data[i] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        pos = IDENTIFIER.length;
        objects.add(null);
        while (pos < data.length) {
            readSection();
        }
        List<Object3D> roots = new ArrayList<Object3D>();
        for (Object o : objects) {
            if (o instanceof Object3D && !referenced.contains(o)) {
                roots.add((Object3D) o);
            }
        }
        return roots.toArray(new Object3D[roots.size()]);
    }

    private void readSection() throws IOException {
        int start = pos;
        // Compressed sections are refused here, while the M3G Loader inflates zlib-compressed
        // sections.
        if (byte8() != 0) {
            throw new IOException("compressed sections are not read");
        }
        int total = uint32();
        int length = uint32();
        int end = pos + length;
        if (start + total > data.length || end != start + total - 4) {
            throw new IOException("bad section length");
        }
        while (pos < end) {
            int type = byte8();
            int size = uint32();
            int objectEnd = pos + size;
            objects.add(readObject(type));
            pos = objectEnd;
        }
        Adler32 adler = new Adler32();
        adler.update(data, start, end - start);
        if ((int) adler.getValue() != uint32()) {
            throw new IOException("section checksum mismatch");
        }
    }

    private Object readObject(int type) throws IOException {
        if (type == 0) {
            return "header";
        }
        // References to the types left as null also yield null here, where the M3G Loader would
        // give the loaded object.
        if (type != 3 && type != 6 && type != 8 && type != 11 && type != 20 && type != 21) {
            return null;
        }
        int userID = uint32();
        // Animation tracks and user parameters are read past and dropped; the M3G Loader attaches
        // the tracks and keeps the parameters as the object's user object.
        for (int tracks = uint32(); tracks > 0; tracks--) {
            uint32();
        }
        for (int params = uint32(); params > 0; params--) {
            uint32();
            pos += uint32();
        }
        Object3D o;
        switch (type) {
        case 3: {
            Appearance a = new Appearance();
            byte8(); // layer
            a.setCompositingMode((CompositingMode) reference());
            a.setFog((Fog) reference());
            a.setPolygonMode((PolygonMode) reference());
            a.setMaterial((Material) reference());
            int count = uint32();
            for (int i = 0; i < count; i++) {
                a.setTexture(i, (Texture2D) reference());
            }
            o = a;
            break;
        }
        case 6: {
            CompositingMode c = new CompositingMode();
            c.setDepthTestEnable(byte8() != 0);
            c.setDepthWriteEnable(byte8() != 0);
            pos += 2; // colour and alpha write
            c.setBlending(byte8());
            o = c;
            break;
        }
        case 8: {
            PolygonMode p = new PolygonMode();
            p.setCulling(byte8());
            pos += 2; // shading, winding
            p.setTwoSidedLightingEnable(byte8() != 0);
            byte8(); // local camera lighting
            p.setPerspectiveCorrectionEnable(byte8() != 0);
            o = p;
            break;
        }
        case 11: o = readStrips(); break;
        case 20: {
            int size = byte8();
            int components = byte8();
            int encoding = byte8();
            int count = uint16();
            VertexArray v = new VertexArray(count, components, size);
            short[] last = new short[components];
            for (int i = 0; i < count * components; i++) {
                int value = size == 1 ? (byte) byte8() : (short) uint16();
                if (encoding == 1) {
                    value += last[i % components];
                }
                v.values[i] = last[i % components] = (short) value;
            }
            o = v;
            break;
        }
        default: {
            VertexBuffer b = new VertexBuffer();
            b.setDefaultColor((byte8() << 16) | (byte8() << 8) | byte8() | (byte8() << 24));
            VertexArray positions = (VertexArray) reference();
            float[] bias = { float32(), float32(), float32() };
            b.setPositions(positions, float32(), bias);
            b.setNormals((VertexArray) reference());
            b.setColors((VertexArray) reference());
            int arrays = uint32();
            for (int i = 0; i < arrays; i++) {
                VertexArray coords = (VertexArray) reference();
                float[] texBias = { float32(), float32(), float32() };
                b.setTexCoords(i, coords, float32(), texBias);
            }
            o = b;
        }
        }
        o.userID = userID;
        return o;
    }

    private TriangleStripArray readStrips() throws IOException {
        int encoding = byte8();
        int[] indices;
        if (encoding < 128) {
            int first = readIndex(encoding);
            int[] lengths = readLengths();
            int total = 0;
            for (int i = 0; i < lengths.length; i++) {
                total += lengths[i];
            }
            indices = new int[total];
            for (int i = 0; i < total; i++) {
                indices[i] = first + i;
            }
            return new TriangleStripArray(indices, lengths);
        }
        indices = new int[uint32()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = readIndex(encoding - 128);
        }
        return new TriangleStripArray(indices, readLengths());
    }

    private int readIndex(int width) throws IOException {
        return width == 0 ? uint32() : width == 1 ? byte8() : uint16();
    }

    private int[] readLengths() throws IOException {
        int[] lengths = new int[uint32()];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = uint32();
        }
        return lengths;
    }

    private Object3D reference() throws IOException {
        int index = uint32();
        if (index >= objects.size()) {
            throw new IOException("reference to object " + index + " before it is read");
        }
        Object o = objects.get(index);
        if (o instanceof Object3D) {
            referenced.add((Object3D) o);
            return (Object3D) o;
        }
        return null;
    }

    private int byte8() throws IOException {
        if (pos >= data.length) {
            throw new IOException("file ends early");
        }
        return data[pos++] & 0xFF;
    }

    private int uint16() throws IOException {
        return byte8() | (byte8() << 8);
    }

    private int uint32() throws IOException {
        return uint16() | (uint16() << 16);
    }

    private float float32() throws IOException {
        return Float.intBitsToFloat(uint32());
    }
}
