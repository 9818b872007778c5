/*
 * Helpers for turning pixel-space 2D shapes into OpenGL-ready data. They copy arrays into NIO
 * buffers, map pixel coordinates onto the -1..1 range with Y inverted, rotate points, and round
 * sizes to powers of two. They also build triangle vertex arrays for arcs, polygons and
 * rectangles, and blend preset 4x4 hue matrices. The only state is the final matrix tables, which
 * applyHueShift reads, and the single instance is reached through getInstance.
 */
package com.b.a.geometry;

import com.game.engine.core.Engine;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlGeometry {

    /**
     * Created on the first getInstance call; the private constructor leaves that method as the
     * only way to get one.
     */
    private static GlGeometry _instance = null;

    /**
     * The six 4x4 tables below are the fixed stops that applyHueShift blends between; nothing
     * writes to them after construction.
     */
    private final float[] hueMatrixMinus60 = new float[]
            {
                    1, 0, 0, 0,
                    0, 1, 0, 0,
                    1, 0, 0, 0,
                    0, 0, 0, 1
            };
    private final float[] hueMatrixMinus120 = new float[]
            {
                    0, 1, 0, 0,
                    0, 1, 0, 0,
                    1, 0, 0, 0,
                    0, 0, 0, 1
            };
    private final float[] hueMatrix180 = new float[]
            {
                    0, 1, 0, 0,
                    1, 0, 0, 0,
                    1, 0, 0, 0,
                    0, 0, 0, 1
            };
    private final float[] identityMatrix = new float[]
            {
                    1, 0, 0, 0,
                    0, 1, 0, 0,
                    0, 0, 1, 0,
                    0, 0, 0, 1
            };
    private final float[] hueMatrix60 = new float[]
            {
                    1, 0, 0, 0,
                    1, 0, 0, 0,
                    0, 1, 0, 0,
                    0, 0, 0, 1
            };
    private final float[] hueMatrix120 = new float[]
            {
                    0, 1, 0, 0,
                    1, 0, 0, 0,
                    0, 1, 0, 0,
                    0, 0, 0, 1
            };

    public static GlGeometry getInstance() {
        if(_instance == null) {
            _instance = new GlGeometry();
        }
        return _instance;
    }

    private GlGeometry() {

    }

    public void fillFloatBuffer(FloatBuffer buffer, float[] array) {
        // A buffer that is too small is left untouched and no error is raised, so the caller
        // cannot tell the copy was skipped.
        if(buffer.capacity() < array.length) {
            return;
        }
        ((Buffer) buffer).clear();
        buffer.put(array);
        ((Buffer) buffer).position(0);
    }

    public void fillShortBuffer(ShortBuffer buffer, short[] array) {
        // Uses the same capacity rule and rewind as fillFloatBuffer.
        if(buffer.capacity() < array.length) {
            return;
        }
        ((Buffer) buffer).clear();
        buffer.put(array);
        ((Buffer) buffer).position(0);
    }

    /**
     * info holds left, right, top and bottom in pixels. Writes 8 floats from offset as (left,
     * top), (right, top), (left, bottom), (right, bottom), which is triangle-strip quad order.
     */
    public void setVertexRect(FloatBuffer vertices, int offset, float[] info, int dWidth, int dHeight) {
        // All writes are absolute puts, so the buffer's position does not change; info needs at
        // least four entries.
        if(vertices == null || vertices.capacity() < 8) {
            return;
        }
        float left = normalizeX(info[0], dWidth);
        float right = normalizeX(info[1], dWidth);
        float top = normalizeY(info[2], dHeight);
        float bottom = normalizeY(info[3], dHeight);
        // Indexes 0 and 4 (i%4==0) get left and 2 and 6 get right; odd indexes get top at 1 and 3
        // and bottom at 5 and 7.
        for (int i=0; i<8; i++) {
            if(i % 4 == 0) {
                vertices.put(offset + i, left);
            }else if(i % 4 == 2) {
                vertices.put(offset + i, right);
            }else {
                if(i < 4) {
                    vertices.put(offset + i, top);
                }else {
                    vertices.put(offset + i, bottom);
                }
            }
        }
    }

    public float toNormalizedX(float num) {
        return normalizeX(num, Engine.designWidth);
    }

    public float toNormalizedY(float num) {
        return normalizeY(num, Engine.designHeight);
    }

    public float normalizeX(float num, int width) {
        // Maps 0..width onto -1..1 around the half-width: with width 720, x 0 gives -1, 360 gives
        // 0 and 720 gives 1. The half is an integer shift, so with width 721 the half is 360 and x
        // 721 gives about 1.003.
        return (num - (width >> 1)) / (width >> 1);
    }

    //AS的Y值非GL的Y值！
    public float normalizeY(float num, int height) {
        // Uses the same scale as normalizeX with the sign flipped: with height 1280, y 0 gives 1,
        // 640 gives 0 and 1280 gives -1.
        return ((height >> 1) - num) / (height >> 1);
    }

    public float rotatePointX(float srcX, float srcY, float centerX, float centerY, float rotation) {
        // Converts degrees to radians and applies a 2D rotation about the center. Pair it with
        // rotatePointY using the same arguments: (1,0) turned 90 about the origin gives x about 0.
        return (float) (centerX + (srcX - centerX) * Math.cos(rotation * Math.PI / 180) - (srcY - centerY) * Math.sin(rotation * Math.PI / 180));
    }

    public float rotatePointY(float srcX, float srcY, float centerX, float centerY, float rotation) {
        // With the same inputs, y is 1, so the pair returns about (0,1).
        return (float) (centerY + (srcY - centerY) * Math.cos(rotation * Math.PI / 180) + (srcX - centerX) * Math.sin(rotation * Math.PI / 180));
    }

    public boolean isPowerOfTwo(int n) {
        // Clearing the lowest set bit leaves zero only when one bit was set: 8&7=0 gives true and
        // 6&5=4 gives false. n=0 also gives true.
        return (n & (n - 1)) == 0;
    }

    public int nextPowerOfTwo(int n) {
        // An exact power returns itself, so 8 gives 8 and 0 gives 0.
        if(isPowerOfTwo(n)) {
            return n;
        }

        // Counts the right shifts needed to empty n, which is its bit length: 5 shifts to 2, 1, 0
        // at cnt 3, giving 1<<3=8.
        int cnt = 1;
        while((n >> cnt) != 0) {
            cnt++;
        }
        return 1 << cnt;
    }

    /**
     * 根据色值得到色彩通道的Float值，范围0~1
     */
    public float byteToUnitFloat(int channel) {
        // There is no clamping: 255 gives 1.0, 128 about 0.502, and 300 about 1.18.
        return channel * 1.0f / 255;
    }

    // Builds the arc as a list of triangles sharing the center point
    public float[] circleVertices(int x, int y, int r, int startAngle, int endAngle) {
        int angle = endAngle - startAngle;
        int max = 40;
        int count = max;
        int va = Math.abs(angle);
        // A sweep of 360 or more keeps 40 triangles, and the last one wraps to point 0. A shorter
        // arc gets about one triangle per 9 degrees, rounded up, plus one point for the open end:
        // 90 degrees gives 3599/360+1=10 triangles and 11 points.
        if((va) < 360) {
            count = ((va * max - 1) / 360 + 1);
            max = count + 1;
        }
        float[] vertexInfo = new float[6 * count];
        float[] points = new float[2 * max];

        for(int i=0; i<max; i++) {
            // The sign of angle sets the sweep direction. Y is subtracted, so a positive angle
            // moves toward smaller y.
            float k = (startAngle + (1.0f * i / count) * angle) * 1.0f / 360;
            double rad = k * 2 * Math.PI;
            points[i * 2] = x + (float) (r * Math.cos(rad));
            points[i * 2 + 1] = y - (float) (r * Math.sin(rad));
        }
        int next;
        for(int i =0; i< count; i++) {
            next = i + 1;
            // Reached only when count equals max, which closes a 40-triangle circle back on its
            // first point.
            if(next >= max) {
                next = 0;
            }

            // Each triangle takes 6 floats: the center, point i and point next.
            vertexInfo[i * 6] = x;
            vertexInfo[i * 6  + 1] = y;

            vertexInfo[i * 6  + 2] = points[i * 2];
            vertexInfo[i * 6  + 3] = points[i * 2 + 1];

            vertexInfo[i * 6  + 4] = points[next * 2];
            vertexInfo[i * 6  + 5] = points[next * 2 + 1];
        }
        return vertexInfo;
    }

    public float[] polygonVertices(int[] vertex) {
        if(vertex == null) {
            return null;
        }

        // An odd trailing int is ignored, and fewer than three points return null.
        int count = vertex.length / 2;
        if(count < 3) {
            return null;
        }

        // Fans out from the first point, so n points give n-2 triangles: a square's 8 ints become
        // 12 floats for triangles (0,1,2) and (0,2,3). The fan covers the shape exactly when the
        // polygon is convex.
        float[] vertexData = new float[(count - 2) * 6];

        for(int i=0; i<count-2; i++) {
            vertexData[i * 6] = vertex[0];
            vertexData[i * 6 + 1] = vertex[1];

            vertexData[i * 6 + 2] = vertex[(i + 1) * 2];
            vertexData[i * 6 + 3] = vertex[(i + 1) * 2 + 1];

            vertexData[i * 6 + 4] = vertex[(i + 2) * 2];
            vertexData[i * 6 + 5] = vertex[(i + 2) * 2 + 1];
        }

        return vertexData;
    }

    public float[] rectVertices(int x, int y, int width, int height) {
        // The corners go around the rectangle in order, so the fan splits it along the (x,y) to
        // (x+width,y+height) diagonal.
        int[] vertex = new int[8];
        vertex[0] = x;
        vertex[1] = y;

        vertex[2] = x;
        vertex[3] = y + height;

        vertex[4] = x + width;
        vertex[5] = y + height;

        vertex[6] = x + width;
        vertex[7] = y;

        return polygonVertices(vertex);
    }

    // Interpolates linearly between the preset matrices placed every 60 degrees
    public void applyHueShift(float[] out, int hue) {
        if(out == null || out.length < 16) {
            return;
        }

        // An out-of-range hue is clamped rather than wrapped, so 200 acts as 180.
        if(hue < -180) {
            hue = -180;
        }else if(hue > 180) {
            hue = 180;
        }

        if(hue == 0) {
            System.arraycopy(identityMatrix, 0, out, 0, 16);
            return;
        }

        float per;
        float[] dst;
        float[] src;

        // Each branch picks the two neighbouring tables and a per between 0 and 1. Hue 90 gives 60
        // to 120 with per 0.5, and -150 gives -120 to 180 with per 0.5. A boundary value lands on
        // the far table: -120 gives per 1.
        if(hue < -120) {
            src = hueMatrixMinus120;
            dst = hueMatrix180;
            per = (hue + 120) * 1.0f / -60;
        }else if(hue < -60){
            src = hueMatrixMinus60;
            dst = hueMatrixMinus120;
            per = (hue + 60) * 1.0f / -60;
        }else if(hue < 0) {
            src = identityMatrix;
            dst = hueMatrixMinus60;
            per = hue * 1.0f / -60;
        }else if(hue <= 60) {
            src = identityMatrix;
            dst = hueMatrix60;
            per = hue * 1.0f / 60;
        }else if(hue <= 120) {
            src = hueMatrix60;
            dst = hueMatrix120;
            per = (hue - 60) * 1.0f / 60;
        }else{
            src = hueMatrix120;
            dst = hueMatrix180;
            per = (hue - 120) * 1.0f / 60;
        }

        for(int i=0; i<16; i++) {
            // Computes src + per*(dst-src) separately for each of the 16 entries.
            out[i] = (dst[i] - src[i]) * per + src[i];
        }
    }

}
