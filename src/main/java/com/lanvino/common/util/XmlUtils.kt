/*
 * Parses an XML string into a DOM Document with default parser settings; malformed input throws.
 */
package com.lanvino.common.util

import org.w3c.dom.Document
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

object XmlUtils {

    @JvmStatic
    fun createXmlDocument(xml: String): Document =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))
}
