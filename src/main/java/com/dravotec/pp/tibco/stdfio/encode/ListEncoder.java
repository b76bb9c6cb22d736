/*
 * Holds the list formatting shared by the list encoders. The constructor fixes prefix and suffix
 * by the v2 flag, and setSingleValued may later change only the separator, in v2 mode.
 */
package com.dravotec.pp.tibco.stdfio.encode;

public abstract class ListEncoder<V> extends TibcoFromPilotEncoder<V>
{

    protected final String listPrefix;

    protected final String listSuffix;

    protected boolean singleValued;

    protected boolean v2;

    protected String sep;

    public ListEncoder()
    {
        // The no-argument form, which the factories use, selects v2 mode.
        this(true);
    }

    /**
     * @param v2
     *            2 version
     */
    public ListEncoder(boolean v2)
    {
        this.v2 = v2;
        if (v2)
        {
            sep = "\\s";
            listPrefix = "";
            listSuffix = "";
        }
        else
        {
            sep = ";";
            listPrefix = "\\[";
            listSuffix = "\\]";
        }
        this.singleValued = false;
    }

    /**
     * @param singleValued
     *            the singleValued to set
     */
    public void setSingleValued(boolean singleValued)
    {
        this.singleValued = singleValued;
        // Only v2 mode switches the separator; with v2 off the ";" separator stays whatever
        // singleValued is.
        if (v2)
        {
            if (singleValued)
            {
                sep = "";
            }
            else
            {
                sep = "\\s";
            }
        }
    }
}
