/*
 * Lets a DOM NodeList be used in for loops and collection operations.
 */
package com.lanvino.common.kotlin

import org.w3c.dom.Node
import org.w3c.dom.NodeList

fun NodeList.asIterable(): Iterable<Node> = Iterable { (0 until length).asSequence().map { item(it) }.iterator() }
