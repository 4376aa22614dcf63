package com.welbenex.etp.presentation.controller.vplus.file.reader;

import java.util.Vector;

/**
 * Runs the processing of a form's data in the three VPLUS phases: INIT (VINITFORM),
 * FIELD (VFIELDEDITS) and FINISH (VFINISHFORM).
 */
public interface FormDataProcessor {

    /**
     * All three phases take the same arguments: the form, the save fields and the language number.
     */
    void processINIT(VFormInterface form, Vector<?> saveFields, int language);

    void processFIELD(VFormInterface form, Vector<?> saveFields, int language);

    void processFINISH(VFormInterface form, Vector<?> saveFields, int language);
}
