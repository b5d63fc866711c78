/*
 * Subclass of SAXException that is built either from a text message or by wrapping another
 * exception.
 */
package com.syrovio.color.paint.by.number.coloringbook.filler.svg;

import org.xml.sax.SAXException;

public class SVGParseException extends SAXException {

  public SVGParseException(String message) {
    super(message);
  }

  public SVGParseException(Exception e) {
    super(e);
  }

}
