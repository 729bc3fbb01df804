// Stand-in for the pdfium-android wrapper (com.shockwave.pdfium) that hands the work on to Apache
// PDFBox, because Pdfium's native library cannot load on a JVM. An open document: it holds the
// PDFBox document (and its renderer), the descriptor it was read from, and the pages opened so far.
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfDocument {

    /** Document information as read from the PDF's Info dictionary; absent entries are null. */
    public static class Meta {
        final String title;
        final String author;
        final String subject;
        final String keywords;
        final String creator;
        final String producer;
        final String creationDate;
        final String modDate;

        Meta(String title, String author, String subject, String keywords, String creator,
             String producer, String creationDate, String modDate) {
            this.title = title;
            this.author = author;
            this.subject = subject;
            this.keywords = keywords;
            this.creator = creator;
            this.producer = producer;
            this.creationDate = creationDate;
            this.modDate = modDate;
        }

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }

        public String getSubject() {
            return subject;
        }

        public String getKeywords() {
            return keywords;
        }

        public String getCreator() {
            return creator;
        }

        public String getProducer() {
            return producer;
        }

        /** The raw PDF date string, e.g. "D:20200102030405+01'00'". */
        public String getCreationDate() {
            return creationDate;
        }

        /** The raw PDF date string, e.g. "D:20200102030405+01'00'". */
        public String getModDate() {
            return modDate;
        }
    }

    /** One entry of the document outline; pageIdx is zero-based, -1 when it points nowhere here. */
    public static class Bookmark {
        final List<Bookmark> children = new ArrayList<>();
        final String title;
        final long pageIdx;

        Bookmark(String title, long pageIdx) {
            this.title = title;
            this.pageIdx = pageIdx;
        }

        public List<Bookmark> getChildren() {
            return children;
        }

        public boolean hasChildren() {
            return !children.isEmpty();
        }

        public String getTitle() {
            return title;
        }

        public long getPageIdx() {
            return pageIdx;
        }
    }

    /**
     * A link annotation. Bounds are in PDF page space: left/right are x, top is the upper y and
     * bottom the lower y (PDF y grows upwards). destPageIdx is zero-based, null for no page target.
     */
    public static class Link {
        final RectF bounds;
        final Integer destPageIdx;
        final String uri;

        Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }

    final PDDocument document;
    final PDFRenderer renderer;
    /** The descriptor the document came from, closed with the document; null for byte arrays. */
    final ParcelFileDescriptor parcelFileDescriptor;
    /** Page index to handle, for each page opened with PdfiumCore.openPage. */
    final Map<Integer, Long> openedPages = new HashMap<>();
    boolean closed;

    PdfDocument(PDDocument document, ParcelFileDescriptor parcelFileDescriptor) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
        this.parcelFileDescriptor = parcelFileDescriptor;
    }
}
