/*
 * Declares ShareUtils, a class with no fields or methods.
 */
package com.zalteno.ixlano.pdfviewer.utils;

public class ShareUtils {
}
