package com.ixlano.www.modal

/**
 * 书签描述：页码与备注
 */
typealias PDFBookSign = app.doc.model.SignRemark
