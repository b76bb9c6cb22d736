/*
 * Stand-in for the Pipeline Pilot SDK (com.scitegic.pilot): the interface the host calls on a
 * component. Only the members this project uses.
 */
package com.scitegic.pilot;

public interface Component {

    enum State {
        ReadyForNewData, ReadyForInputThenNewData, ReadyForInputOrNewData, DoneProcessingData
    }

    State onInitialize(Context context) throws Exception;

    State onProcess(Context context, DataRecord record) throws Exception;

    void onFinalize(Context context) throws Exception;
}
