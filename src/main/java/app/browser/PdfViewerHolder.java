/*
 * A final wrapper that carries one viewer reference and adds no behavior.
 */
package app.browser;

import com.ixlano.www.fragment.BoxPdfViewer;

public final class PdfViewerHolder {

	public final BoxPdfViewer viewer;

	public PdfViewerHolder(BoxPdfViewer viewer) {
		this.viewer = viewer;
	}
}
