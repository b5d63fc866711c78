/*
 * Checked, message-only exception that loadFiller catches from its loading path.
 */
package com.syrovio.color.paint.by.number.coloringbook.filler.filler;

public class FillerException extends Exception {
    public FillerException(String msg) {
        super(msg);
    }
}
