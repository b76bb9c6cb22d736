/*
 * Stand-in for the Pipeline Pilot SDK (com.scitegic.pilot.chem): the molecule of a record, held as
 * a CDK atom container.
 */
package com.scitegic.pilot.chem;

import com.scitegic.pilot.DataRecord;
import org.openscience.cdk.interfaces.IAtomContainer;

public class Molecule {

    final IAtomContainer atoms;

    public Molecule(IAtomContainer atoms) {
        this.atoms = atoms;
    }

    /** The record's molecule, or null when it has none. */
    public static Molecule findMolecule(DataRecord record) {
        return record.getMolecule();
    }
}
