// Stand-in for the pdfium-android wrapper (com.shockwave.pdfium) that hands the work on to Apache
// PDFBox, because Pdfium's native library cannot load on a JVM. Opens documents, answers page
// counts, sizes, outline, links and metadata, and draws pages into android.graphics.Bitmap through
// PDFBox's PDFRenderer and a java.awt.image.BufferedImage (pure Java, no Toolkit, so it runs
// headless on any CPU).
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.RenderDestination;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PdfiumCore {
    private static final Logger LOG = Logger.getLogger(PdfiumCore.class.getName());

    /** PDFBox documents are not thread-safe; the viewer renders on a worker thread while the UI
     *  thread asks for links and sizes, so every call into PDFBox goes through this lock. */
    private static final Object LOCK = new Object();

    /** Source of page handles; never 0, so a handle always reads as "opened". */
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private static final float POINTS_PER_INCH = 72f;

    private final int densityDpi;

    /** Takes the screen density (dots per inch) used by getPageSize from the context's display metrics. */
    public PdfiumCore(Context ctx) {
        int dpi = 0;
        if (ctx != null && ctx.getResources() != null && ctx.getResources().getDisplayMetrics() != null) {
            dpi = ctx.getResources().getDisplayMetrics().densityDpi;
        }
        densityDpi = dpi > 0 ? dpi : DisplayMetrics.DENSITY_DEFAULT;
    }

    // ---------------------------------------------------------------- opening and closing

    /**
     * Reads the whole file behind the descriptor and opens it with PDFBox. The descriptor stays
     * open and belongs to the document from here on: closeDocument closes it.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        if (fd == null) throw new IOException("No file descriptor");
        byte[] data = readAll(fd.getFileDescriptor());
        return new PdfDocument(load(data, password), fd);
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        if (data == null) throw new IOException("No document data");
        return new PdfDocument(load(data, password), null);
    }

    private static PDDocument load(byte[] data, String password) throws IOException {
        synchronized (LOCK) {
            // PDFBox wants "" rather than null for "no password" when the file is encrypted.
            return PDDocument.load(data, password == null ? "" : password);
        }
    }

    /**
     * Reads every byte of the file. A regular file is read by position, from offset 0, without
     * moving the descriptor's own offset; anything else (a pipe) is read on from where it stands.
     * The stream is deliberately not closed: closing it would close the caller's descriptor.
     */
    private static byte[] readAll(FileDescriptor fd) throws IOException {
        if (fd == null || !fd.valid()) throw new IOException("Invalid file descriptor");
        FileInputStream in = new FileInputStream(fd);
        try {
            FileChannel channel = in.getChannel();
            long size = channel.size();
            if (size > Integer.MAX_VALUE - 16) throw new IOException("PDF too large: " + size);
            if (size > 0) {
                ByteBuffer buf = ByteBuffer.allocate((int) size);
                long pos = 0;
                while (buf.hasRemaining()) {
                    int n = channel.read(buf, pos);
                    if (n < 0) break;
                    pos += n;
                }
                return buf.position() == buf.capacity() ? buf.array() : Arrays.copyOf(buf.array(), buf.position());
            }
        } catch (IOException notSeekable) {
            // Falls through to a plain sequential read.
        }
        return in.readAllBytes();
    }

    /** Closes the PDFBox document and the descriptor it was read from. Safe to call twice. */
    public void closeDocument(PdfDocument doc) {
        if (doc == null) return;
        synchronized (LOCK) {
            if (doc.closed) return;
            doc.closed = true;
            doc.openedPages.clear();
            try {
                doc.document.close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Closing the PDF failed", e);
            }
            if (doc.parcelFileDescriptor != null) {
                closeDescriptor(doc.parcelFileDescriptor);
            }
        }
    }

    private static void closeDescriptor(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
        } catch (IOException | RuntimeException e) {
            // On a JVM, ParcelFileDescriptor.close reaches into java.io.FileDescriptor by
            // reflection, which Java 17 refuses unless java.io is opened to it; close the
            // descriptor itself through plain java.io instead.
            FileDescriptor fd = pfd.getFileDescriptor();
            if (fd != null && fd.valid()) {
                try {
                    new FileInputStream(fd).close();
                } catch (IOException again) {
                    LOG.log(Level.WARNING, "Closing the PDF's file descriptor failed", again);
                }
            }
        }
    }

    // ---------------------------------------------------------------- pages

    public int getPageCount(PdfDocument doc) {
        synchronized (LOCK) {
            ensureOpen(doc);
            return doc.document.getNumberOfPages();
        }
    }

    /** Records the page as opened and returns its handle (the same handle if already opened). */
    public long openPage(PdfDocument doc, int pageIndex) {
        synchronized (LOCK) {
            ensureOpen(doc);
            checkIndex(doc, pageIndex);
            Long handle = doc.openedPages.get(pageIndex);
            if (handle == null) {
                handle = NEXT_HANDLE.getAndIncrement();
                doc.openedPages.put(pageIndex, handle);
            }
            return handle;
        }
    }

    /** Width in PDF points (1/72 inch) as displayed (page rotation applied); 0 if the page is not opened. */
    public int getPageWidthPoint(PdfDocument doc, int pageIndex) {
        synchronized (LOCK) {
            ensureOpen(doc);
            if (!doc.openedPages.containsKey(pageIndex)) return 0;
            return (int) displayedSize(doc.document.getPage(pageIndex))[0];
        }
    }

    /** Height in PDF points (1/72 inch) as displayed (page rotation applied); 0 if the page is not opened. */
    public int getPageHeightPoint(PdfDocument doc, int pageIndex) {
        synchronized (LOCK) {
            ensureOpen(doc);
            if (!doc.openedPages.containsKey(pageIndex)) return 0;
            return (int) displayedSize(doc.document.getPage(pageIndex))[1];
        }
    }

    /** Page size in pixels at the screen density; needs no openPage first. */
    public Size getPageSize(PdfDocument doc, int pageIndex) {
        synchronized (LOCK) {
            ensureOpen(doc);
            checkIndex(doc, pageIndex);
            float[] pt = displayedSize(doc.document.getPage(pageIndex));
            return new Size((int) (pt[0] * densityDpi / POINTS_PER_INCH),
                    (int) (pt[1] * densityDpi / POINTS_PER_INCH));
        }
    }

    /** The crop box's width and height in points, swapped for pages turned by 90 or 270 degrees. */
    private static float[] displayedSize(PDPage page) {
        PDRectangle box = page.getCropBox();
        float w = box.getWidth();
        float h = box.getHeight();
        int rotation = normalizedRotation(page);
        return rotation == 90 || rotation == 270 ? new float[]{h, w} : new float[]{w, h};
    }

    private static int normalizedRotation(PDPage page) {
        int r = page.getRotation() % 360;
        if (r < 0) r += 360;
        return (r / 90) * 90;
    }

    // ---------------------------------------------------------------- rendering

    /**
     * Draws the page scaled to drawSizeX x drawSizeY pixels with its top-left corner at
     * (startX, startY) of the bitmap (offsets may be negative when only part of a zoomed page is
     * wanted). Only the part of the bitmap the page covers is written; it gets a white page
     * background. Annotations are drawn only when renderAnnot is true.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY,
                                 boolean renderAnnot) {
        if (bitmap == null || drawSizeX <= 0 || drawSizeY <= 0) return;
        int left = Math.max(0, startX);
        int top = Math.max(0, startY);
        int right = (int) Math.min((long) bitmap.getWidth(), (long) startX + drawSizeX);
        int bottom = (int) Math.min((long) bitmap.getHeight(), (long) startY + drawSizeY);
        if (right <= left || bottom <= top) return;
        int width = right - left;
        int height = bottom - top;

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            // PDFRenderer clears the page area with the background colour before drawing.
            g.setBackground(Color.WHITE);
            g.translate(startX - left, startY - top);
            synchronized (LOCK) {
                ensureOpen(doc);
                checkIndex(doc, pageIndex);
                float[] pt = displayedSize(doc.document.getPage(pageIndex));
                float scaleX = drawSizeX / pt[0];
                float scaleY = drawSizeY / pt[1];
                doc.renderer.setAnnotationsFilter(annotation -> renderAnnot);
                doc.renderer.renderPageToGraphics(pageIndex, g, scaleX, scaleY, RenderDestination.VIEW);
            }
        } catch (IOException | RuntimeException e) {
            // Pdfium draws what it can and does not throw; keep whatever was drawn so far.
            LOG.log(Level.WARNING, "Rendering page " + pageIndex + " failed", e);
        } finally {
            g.dispose();
        }

        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        bitmap.setPixels(pixels, 0, width, left, top, width, height);
    }

    // ---------------------------------------------------------------- document information

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        synchronized (LOCK) {
            ensureOpen(doc);
            PDDocumentInformation info = doc.document.getDocumentInformation();
            COSDictionary dict = info.getCOSObject();
            return new PdfDocument.Meta(
                    info.getTitle(), info.getAuthor(), info.getSubject(), info.getKeywords(),
                    info.getCreator(), info.getProducer(),
                    dict.getString(COSName.CREATION_DATE), dict.getString(COSName.MOD_DATE));
        }
    }

    /** The document outline as a tree of bookmarks; empty when the PDF has none. */
    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        synchronized (LOCK) {
            ensureOpen(doc);
            List<PdfDocument.Bookmark> top = new ArrayList<>();
            PDDocumentOutline outline = doc.document.getDocumentCatalog().getDocumentOutline();
            if (outline != null) {
                Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                collectBookmarks(doc.document, outline, top, seen);
            }
            return top;
        }
    }

    private static void collectBookmarks(PDDocument document, PDOutlineNode parent,
                                         List<PdfDocument.Bookmark> into, Set<COSDictionary> seen) {
        // Walked by hand rather than with children(), so that a broken outline that loops back
        // on itself ends instead of running forever.
        for (PDOutlineItem item = parent.getFirstChild(); item != null; item = item.getNextSibling()) {
            if (!seen.add(item.getCOSObject())) break;
            String title = item.getTitle();
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark(title == null ? "" : title,
                    outlinePage(document, item));
            into.add(bookmark);
            collectBookmarks(document, item, bookmark.children, seen);
        }
    }

    private static int outlinePage(PDDocument document, PDOutlineItem item) {
        try {
            PDDestination dest = item.getDestination();
            if (dest == null) {
                PDAction action = item.getAction();
                if (action instanceof PDActionGoTo) dest = ((PDActionGoTo) action).getDestination();
            }
            return destinationPage(document, dest);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Zero-based index of the page a destination points to, or -1. */
    private static int destinationPage(PDDocument document, PDDestination dest) throws IOException {
        if (dest instanceof PDNamedDestination) {
            dest = document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
        }
        if (!(dest instanceof PDPageDestination)) return -1;
        PDPageDestination pageDest = (PDPageDestination) dest;
        PDPage page = pageDest.getPage();
        if (page != null) return document.getPages().indexOf(page);
        int number = pageDest.getPageNumber();
        return number >= 0 && number < document.getNumberOfPages() ? number : -1;
    }

    /** The page's link annotations, with bounds in PDF page space (see PdfDocument.Link). */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        synchronized (LOCK) {
            ensureOpen(doc);
            checkIndex(doc, pageIndex);
            List<PdfDocument.Link> links = new ArrayList<>();
            List<PDAnnotation> annotations;
            try {
                annotations = doc.document.getPage(pageIndex).getAnnotations();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Reading the annotations of page " + pageIndex + " failed", e);
                return links;
            }
            for (PDAnnotation annotation : annotations) {
                if (!(annotation instanceof PDAnnotationLink)) continue;
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDRectangle rect = link.getRectangle();
                if (rect == null) continue;
                String uri = null;
                int target = -1;
                try {
                    PDAction action = link.getAction();
                    if (action instanceof PDActionURI) {
                        uri = ((PDActionURI) action).getURI();
                    } else if (action instanceof PDActionGoTo) {
                        target = destinationPage(doc.document, ((PDActionGoTo) action).getDestination());
                    } else if (action == null) {
                        target = destinationPage(doc.document, link.getDestination());
                    }
                } catch (IOException | RuntimeException e) {
                    LOG.log(Level.FINE, "Unreadable link target on page " + pageIndex, e);
                }
                RectF bounds = new RectF(rect.getLowerLeftX(), rect.getUpperRightY(),
                        rect.getUpperRightX(), rect.getLowerLeftY());
                links.add(new PdfDocument.Link(bounds, target >= 0 ? Integer.valueOf(target) : null, uri));
            }
            return links;
        }
    }

    // ---------------------------------------------------------------- coordinates

    /** Maps a page-space rectangle (as in PdfDocument.Link.getBounds) to device pixels. */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, int rotate, RectF coords) {
        double[] a = toDevice(doc, pageIndex, startX, startY, drawSizeX, drawSizeY, rotate, coords.left, coords.top);
        double[] b = toDevice(doc, pageIndex, startX, startY, drawSizeX, drawSizeY, rotate, coords.right, coords.bottom);
        return new RectF((float) Math.min(a[0], b[0]), (float) Math.min(a[1], b[1]),
                (float) Math.max(a[0], b[0]), (float) Math.max(a[1], b[1]));
    }

    private double[] toDevice(PdfDocument doc, int pageIndex, int startX, int startY,
                              int drawSizeX, int drawSizeY, int rotate, double pageX, double pageY) {
        PDRectangle box;
        int rotation;
        synchronized (LOCK) {
            ensureOpen(doc);
            checkIndex(doc, pageIndex);
            PDPage page = doc.document.getPage(pageIndex);
            box = page.getCropBox();
            rotation = normalizedRotation(page);
        }
        double w = box.getWidth() > 0 ? box.getWidth() : 1;
        double h = box.getHeight() > 0 ? box.getHeight() : 1;
        // Fractions across the upright page, measured from its top-left corner (PDF y grows up).
        double u = (pageX - box.getLowerLeftX()) / w;
        double v = (box.getUpperRightY() - pageY) / h;
        double x;
        double y;
        switch ((rotation / 90 + rotate) & 3) {
            case 1:  x = 1 - v; y = u;     break; // a quarter turn clockwise
            case 2:  x = 1 - u; y = 1 - v; break;
            case 3:  x = v;     y = 1 - u; break;
            default: x = u;     y = v;     break;
        }
        return new double[]{startX + x * drawSizeX, startY + y * drawSizeY};
    }

    // ---------------------------------------------------------------- checks

    private static void ensureOpen(PdfDocument doc) {
        if (doc == null) throw new IllegalArgumentException("No document");
        if (doc.closed) throw new IllegalStateException("Document already closed");
    }

    private static void checkIndex(PdfDocument doc, int pageIndex) {
        int count = doc.document.getNumberOfPages();
        if (pageIndex < 0 || pageIndex >= count) {
            throw new IllegalArgumentException("Page index " + pageIndex + " out of range 0.." + (count - 1));
        }
    }
}
