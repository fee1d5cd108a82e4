package com.zentatec.forevermapng.model;

import org.xml.sax.SAXException;

/**
 * Thrown from a SAX callback when the maps catalogue has a new version that the update screen must apply.
 */
@SuppressWarnings("serial")
public class UpdateException extends SAXException {

}
