// Stand-in for the pdfium-android wrapper (com.shockwave.pdfium) that hands the work on to Apache
// PDFBox, because Pdfium's native library cannot load on a JVM. A page size in fractional pixels.
package com.shockwave.pdfium.util;

public class SizeF {
    private final float width;
    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SizeF)) return false;
        SizeF other = (SizeF) o;
        return Float.compare(width, other.width) == 0 && Float.compare(height, other.height) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
