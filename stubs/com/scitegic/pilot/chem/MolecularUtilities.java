/*
 * Stand-in for the Pipeline Pilot SDK (com.scitegic.pilot.chem): SMILES and MDL connection tables,
 * handed to CDK.
 */
package com.scitegic.pilot.chem;

import com.scitegic.pilot.PilotException;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.io.StringWriter;

public class MolecularUtilities {

    public static String getSmiles(Molecule molecule, boolean canonical) {
        try {
            return new SmilesGenerator(canonical ? SmiFlavor.Canonical : SmiFlavor.Generic).create(molecule.atoms);
        } catch (Exception e) {
            throw new PilotException("Cannot write SMILES: " + e.getMessage(), e);
        }
    }

    public static String getCtab(Molecule molecule) {
        StringWriter ctab = new StringWriter();
        try (MDLV2000Writer writer = new MDLV2000Writer(ctab)) {
            writer.write(molecule.atoms);
        } catch (Exception e) {
            throw new PilotException("Cannot write MDL mol-file: " + e.getMessage(), e);
        }
        return ctab.toString();
    }
}
