/*
 * Implements PresentationFile with no backing data: each lookup, by index or by name, returns null
 * and ignores its arguments. No state is held, so calls may come in any order.
 */
package com.welbenex.etp.presentation.controller.screensection.file;

import com.welbenex.etp.presentation.api.io.PresentationFile;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;

public class ScreenSectionFile implements PresentationFile {
    /**
     * Never calls the given producer, so callers receive no bundle.
     */
    @Override
    public FormSetBundleInfo getFormSetBundleInfo(FormSetBundleInfoProducer formSetProducer) {
        return null;
    }

    /**
     * Both overloads return null for any index or name, including a negative index or a null name.
     */
    @Override
    public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, int i) {
        return null;
    }

    @Override
    public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, String s) {
        return null;
    }

    /**
     * Both form lookups likewise return null, whatever bundle and form set are passed.
     */
    @Override
    public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, int i) {
        return null;
    }

    @Override
    public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, String s) {
        return null;
    }

    @Override
    public PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer partitionSetProducer) {
        return null;
    }

    /**
     * With no fields there is nothing to release, so repeated calls are harmless.
     */
    @Override
    public void close() { }
}
