/*
 * A SAX exception type that adds no members to SAXException.
 */
package com.zentatec.forevermapng.model;

import org.xml.sax.SAXException;

@SuppressWarnings("serial")
public class SameXMLVersionException extends SAXException {

}
