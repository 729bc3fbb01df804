package app.browser

import android.view.View
import app.doc.event.ActionEvent
import app.doc.event.ActionEventHolder
import app.doc.event.DocOperation
import com.ixlano.www.fragment.BoxPdfViewer
import java.io.File

class OpenFileClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Only documents with sendable above zero can be opened; otherwise only the limit warning
        // appears.
        if (mPdfViewer.pdfInfor.sendable > 0) {
            if(mPdfViewer.pdfInfor.ispdf){
                // PDFs open from a temporary copy of the local file, not the file itself.
                mPdfViewer.copyToTmpAndOpen(mPdfViewer.pdfInfor.filepath)
            }else{
                val mContext = mPdfViewer.mContext
                val viewData = mPdfViewer.pdfInfor
                c.k.a.r.a.a.b()
                // Progress is started before the download so it shows for the whole transfer.
                i.b.a.c_2.b().f(ActionEventHolder(ActionEvent(ActionEvent.START_PROGRESS, "")))
                val downloadTask = c.k.a.c_2(viewData.realfile)
                // The file is saved under its own filename in the external cache directory.
                downloadTask.j(mContext.applicationContext.externalCacheDir?.absolutePath + File.separator + viewData.filename, false)
                downloadTask.j = 300
                downloadTask.i(400)
                downloadTask.h = mContext.DownloadListener()
                downloadTask.k()
            }
        } else {
            mPdfViewer.mContext.showTip(DocOperation.TYPE_STRING_OF_LIMIT_WARING)
        }
        // Runs on every path, including the warning.
        mPdfViewer.popupWindow?.dismiss()
    }
}
