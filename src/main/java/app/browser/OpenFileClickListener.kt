/*
 * Opens the current document only when its sendable count is positive. A PDF is copied to a
 * temporary location and opened. Any other file is downloaded into the external cache directory,
 * with a START_PROGRESS event posted on the EventBus and the activity's PdfViewDownloadListener
 * receiving the callbacks. The popup menu closes in every case.
 */
package app.browser

import android.view.View
import app.doc.event.ActionEvent
import app.doc.event.ActionEventHolder
import app.doc.event.DocOperation
import com.ixlano.www.fragment.BoxPdfViewer
import com.liulishuo.filedownloader.FileDownloader
import org.greenrobot.eventbus.EventBus
import java.io.File

class OpenFileClickListener(private val mPdfViewer: BoxPdfViewer) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A zero or negative sendable shows the limit warning instead.
        if (mPdfViewer.getPdfInfor().sendable > 0) {
            if(mPdfViewer.getPdfInfor().ispdf){
                mPdfViewer.copyToTmpAndOpen(mPdfViewer.getPdfInfor().filepath)
            }else{
                val activity = mPdfViewer.mContext
                val pdfInfo = mPdfViewer.getPdfInfor()
                // Pauses every running download before this task starts.
                FileDownloader.getImpl().pauseAll()
                EventBus.getDefault().post(ActionEventHolder(ActionEvent(ActionEvent.START_PROGRESS, "")))
                val downloadTask = FileDownloader.getImpl().create(pdfInfo.realfile)
                // The false flag means the path names the target file itself, not a directory.
                downloadTask.setPath(activity.applicationContext.externalCacheDir?.absolutePath + File.separator + pdfInfo.filename, false)
                downloadTask.setCallbackProgressTimes(300)
                downloadTask.setMinIntervalUpdateSpeed(400)
                downloadTask.setListener(activity.PdfViewDownloadListener())
                downloadTask.start()
            }
        } else {
            mPdfViewer.mContext.showTip(DocOperation.TYPE_STRING_OF_LIMIT_WARING)
        }
        mPdfViewer.popupWindow?.dismiss()
    }
}
