/*
 * Stand-in for the Pipeline Pilot SDK (com.scitegic.pilot): a record flowing between components,
 * with its properties, its molecule, if any, and the port it is routed to.
 */
package com.scitegic.pilot;

import com.scitegic.pilot.chem.Molecule;

public class DataRecord {

    public enum Route {
        PassPort, FailPort, NoPort
    }

    private Node root = Node.createNode();
    private Molecule molecule;
    private Route route = Route.PassPort;
    boolean newData;

    DataRecord(boolean newData) {
        this.newData = newData;
    }

    public void routeTo(Route route) {
        this.route = route;
    }

    Route getRoute() {
        return route;
    }

    public void setRoot(Node root) {
        this.root = root;
        this.molecule = null;
    }

    public PropertyCollection getProperties() {
        return root.properties;
    }

    public boolean isNewData() {
        return newData;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }
}
