/*
 * Stand-in for JSR 184 (M3G), which no registry serves: only the members this game calls.
 * Graphics3D draws nothing; see the README.
 */
package javax.microedition.m3g;

public class Mesh extends Object3D {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this(vertices, new IndexBuffer[] { submesh }, new Appearance[] { appearance });
    }

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        // A null vertices argument gives IllegalArgumentException in this stub, unlike M3G, which
        // throws NullPointerException.
        if (vertices == null || submeshes.length == 0 || appearances.length < submeshes.length) {
            throw new IllegalArgumentException("mesh parts");
        }
        for (int i = 0; i < submeshes.length; i++) {
            if (submeshes[i] == null) {
                throw new NullPointerException("submesh " + i);
            }
        }
        this.vertices = vertices;
        this.submeshes = submeshes;
        this.appearances = appearances;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    Object3D[] references() {
        Object3D[] refs = new Object3D[1 + submeshes.length + appearances.length];
        refs[0] = vertices;
        System.arraycopy(submeshes, 0, refs, 1, submeshes.length);
        System.arraycopy(appearances, 0, refs, 1 + submeshes.length, appearances.length);
        return refs;
    }
}
