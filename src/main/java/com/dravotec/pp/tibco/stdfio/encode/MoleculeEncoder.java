/*
 * Writes a pilot molecule as SMILES text, an escaped MDL connection table or a Base64-encoded
 * connection table, chosen once by the TibcoMolFormat given to the constructor. The constructor
 * binds a transformer for that format, and encode and encodeBinary both run it. getDataTypeBinary,
 * derived from the format's data type, decides whether that text is returned as is or as bytes.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.dravotec.pp.tibco.base64.Base64;
import com.scitegic.pilot.chem.MolecularUtilities;
import com.scitegic.pilot.chem.Molecule;
import com.spotfire.sbdf.ValueType;

public class MoleculeEncoder extends TibcoFromPilotEncoder<Molecule>
{
    private final Transformer<Molecule, String> molTransformer;

    /**
     * One step from molecule to text; the constructor picks the implementation.
     */
    private interface Transformer<U, V>
    {
        V transform(U inStr);
    }

    /**
     * Each constant carries the option label matched by forOptionName, the MIME type returned by
     * getContentType and the data type name returned by getDataType.
     */
    public enum TibcoMolFormat
    {
        SMILES("SMILES", "chemical/x-daylight-smiles", "String"),
        MDL_MOL("MDL mol-file", "chemical/x-mdl-molfile", "String"),
        MDL_MOL_B64("MDL mol-file (Base64)", "chemical/x-mdl-molfile", "Binary");

        protected final String componentOption;
        protected String contentType;
        protected String dataType;

        /**
         * @param componentOption
         *            component option
         * @param contentType
         *            mimetype
         * @param tibcoDataType
         *            name of tibco data type respective to this format.
         */
        TibcoMolFormat(String componentOption, String contentType, String tibcoDataType)
        {
            this.componentOption = componentOption;
            this.contentType = contentType;
            this.dataType = tibcoDataType;
        }

        /**
         * Get the TIBCO format from the option name
         * 
         * @param optionName
         *            name
         * @return format
         */
        public static TibcoMolFormat forOptionName(String optionName)
        {
            // Only SMILES is matched on the whole label, ignoring case. Any other name containing
            // "ase64", such as "MDL mol-file (Base64)", maps to MDL_MOL_B64, and every other name,
            // even an unknown one, falls back to MDL_MOL.
            if (optionName.equalsIgnoreCase(SMILES.componentOption))
            {
                return SMILES;
            }
            else
            {
                if (optionName.contains("ase64"))
                {
                    return MDL_MOL_B64;
                }
                else
                {
                    return MDL_MOL;
                }
            }
        }
    }

    private final TibcoMolFormat format;

    Base64 encoder = new Base64();

    /**
     * @param format
     *            tibco format name
     */
    public MoleculeEncoder(TibcoMolFormat format)
    {
        this.format = format;
        switch (format)
        {
        case SMILES:
            molTransformer = new Transformer<Molecule, String>()
            {
                public String transform(Molecule mol)
                {
                    final String smiles = MolecularUtilities.getSmiles(mol, true);
                    return safeString(smiles);
                }
            };
            break;
        case MDL_MOL_B64:
            // The connection table is left unescaped here because this format turns it into bytes
            // and Base64 rather than writing it as text.
            molTransformer = new Transformer<Molecule, String>()
            {
                public String transform(Molecule mol)
                {
                    return MolecularUtilities.getCtab(mol);
                }
            };
            break;
        case MDL_MOL:
        default:
            molTransformer = new Transformer<Molecule, String>()
            {
                public String transform(Molecule mol)
                {
                    return safeString(MolecularUtilities.getCtab(mol));
                }
            };
            break;
        }
    }

    public String encode(Molecule value)
    {
        if (value == null)
        {
            return NULL_VALUE;
        }
        else
        {
            // For MDL_MOL_B64 the text's bytes, in the platform default charset, are
            // Base64-encoded and marked with BASE64_PREFIX; the two text formats return the
            // transformer's escaped output.
            if (getDataTypeBinary() == ValueType.BINARY)
            {
                return BASE64_PREFIX + encoder.encodeAsString(molTransformer.transform(value).getBytes());
            }
            else
            {
                return molTransformer.transform(value);
            }
        }
    }

    @Override
    public Object encodeBinary(Molecule value)
    {
        if (value == null)
        {
            // A missing molecule yields the invalid value of the same value type that
            // getDataTypeBinary reports for this format.
            if (format == TibcoMolFormat.MDL_MOL_B64)
            {
                return ValueType.BINARY.getInvalidValue();
            }
            return ValueType.STRING.getInvalidValue();
        }
        else
        {
            if (getDataTypeBinary() == ValueType.BINARY)
            {
                // The binary form hands back the raw bytes, without the Base64 step that encode
                // applies.
                return molTransformer.transform(value).getBytes();
            }
            else
            {
                return molTransformer.transform(value);
            }
        }
    }

    @Override
    public String getContentType()
    {
        return this.format.contentType;
    }

    @Override
    public String getDataType()
    {
        return this.format.dataType;
    }

    @Override
    public ValueType getDataTypeBinary()
    {
        // SMILES and MDL_MOL carry "String" and map to STRING; only MDL_MOL_B64 maps to BINARY.
        if (format.dataType == "String")
        {
            return ValueType.STRING;
        }
        return ValueType.BINARY;
    }
}
