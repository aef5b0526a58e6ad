package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

/**
 * A model for a frame view, holding the app and page it shows.
 */
public class FrameModel extends ViewModel {

    /**
     * Both ids stay null unless model data provides them. A later merge without the key keeps the
     * earlier value.
     */
    public String appId;
    public String pageId;

    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);

        if (modelData.has("appId")) {
            appId = modelData.getString("appId");
        }
        if (modelData.has("pageId")) {
            pageId = modelData.getString("pageId");
        }
    }

}
