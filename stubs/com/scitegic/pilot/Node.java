/*
 * Stand-in for the Pipeline Pilot SDK (com.scitegic.pilot): the root node of a data record, which
 * holds its properties.
 */
package com.scitegic.pilot;

public class Node {

    final PropertyCollection properties = new PropertyCollection();

    public static Node createNode() {
        return new Node();
    }
}
