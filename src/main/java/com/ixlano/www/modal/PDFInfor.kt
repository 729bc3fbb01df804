package com.ixlano.www.modal

/**
 * 电子书描述类
 */
typealias PDFInfor = app.doc.model.PdfInfo
