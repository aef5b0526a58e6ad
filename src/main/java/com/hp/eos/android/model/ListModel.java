/*
 * A deprecated list model whose settings come from a nested "template" child. That child supplies
 * groupBy, indexable and up to five sub-models, each built by WidgetFactory.createModel. clone
 * gives the copy its own clones of those sub-models, so changing the copy's parts leaves the
 * original unchanged. The public row and section fields are handled neither by the merge nor by
 * the clone here.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.WidgetFactory;

/**
 * list
 */
@Deprecated
public class ListModel extends UIModel {
    private static final long serialVersionUID = 1L;

    /**
     * Neither mergeFromModelData nor clone in this class reads or writes these. They are public so
     * they can be assigned directly.
     */
    public Object             row_count;
    public Object             row_height;
    public Object             row_layout;
    public Object             section_count;
    public Object             section_header_data;
    public Object             section_header_height;
    public Object             section_footer_data;
    public Object             section_footer_height;
    public Object             title_index;
    public Object             index_titles;

    /**
     * Only set from the template child or through its setter.
     */
    private String            groupBy;
    public Object             row_data;

    private boolean           indexable;

    /**
     * Sub-models for each part of the list. They are null until a matching key appears under
     * "template" or a setter is called.
     */
    private UIModel           header;
    private UIModel           body;
    private UIModel           footer;
    private UIModel           sectionHeader;
    private UIModel           sectionFooter;

    /**
     * initialize by modelData
     */
    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        // Without a "template" key, only the base class merge applies and every field here keeps
        // its previous value.
        if (modelData.has("template")) {
            // Keys are read from the template child, not the top level. For example,
            // {"template":{"groupBy":"city"}} sets groupBy, but a top-level "groupBy" is ignored.
            ModelData template = modelData.getChild("template");
            if (template.has("groupBy")) {
                this.groupBy = template.getString("groupBy");
            }
            if (template.has("indexable")) {
                this.indexable = template.getBoolean("indexable");
            }
            if (template.has("header")) {
                // Each present part becomes a new model from the factory and replaces any earlier
                // sub-model. The factory chooses the concrete type.
                this.header = WidgetFactory.createModel(template.getChild("header"));
            }
            if (template.has("body")) {
                this.body = WidgetFactory.createModel(template.getChild("body"));
            }
            if (template.has("footer")) {
                this.footer = WidgetFactory.createModel(template.getChild("footer"));
            }
            if (template.has("sectionHeader")) {
                this.sectionHeader = WidgetFactory.createModel(template.getChild("sectionHeader"));
            }
            if (template.has("sectionFooter")) {
                this.sectionFooter = WidgetFactory.createModel(template.getChild("sectionFooter"));
            }
        }
    }

    /**
     * @return the groupBy
     */
    public String getGroupBy() {
        return groupBy;
    }

    /**
     * @param groupBy the groupBy to set
     */
    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    /**
     * @return the headerModel
     */
    public UIModel getHeader() {
        return header;
    }

    /**
     * @param headerModel the headerModel to set
     */
    public void setHeader(UIModel headerModel) {
        this.header = headerModel;
    }

    /**
     * @return the bodyModel
     */
    public UIModel getBody() {
        return body;
    }

    /**
     * @param bodyModel the bodyModel to set
     */
    public void setBody(UIModel bodyModel) {
        this.body = bodyModel;
    }

    /**
     * @return the footerModel
     */
    public UIModel getFooter() {
        return footer;
    }

    /**
     * @param footerModel the footerModel to set
     */
    public void setFooter(UIModel footerModel) {
        this.footer = footerModel;
    }

    /**
     * @return the sectionHeaderModel
     */
    public UIModel getSectionHeader() {
        return sectionHeader;
    }

    /**
     * @param sectionHeaderModel the sectionHeaderModel to set
     */
    public void setSectionHeader(UIModel sectionHeaderModel) {
        this.sectionHeader = sectionHeaderModel;
    }

    /**
     * @return the sectionFooterModel
     */
    public UIModel getSectionFooter() {
        return sectionFooter;
    }

    /**
     * @param sectionFooterModel the sectionFooterModel to set
     */
    public void setSectionFooter(UIModel sectionFooterModel) {
        this.sectionFooter = sectionFooterModel;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Starts from the base class copy, then replaces each sub-model with its own clone so the
        // two lists do not share parts.
        ListModel model = (ListModel) super.clone();
        // The null checks keep absent parts null in the copy.
        if (this.header != null) {
            model.header = (UIModel) this.header.clone();
        }
        if (this.body != null) {
            model.body = (UIModel) this.body.clone();
        }
        if (this.footer != null) {
            model.footer = (UIModel) this.footer.clone();
        }
        if (this.sectionFooter != null) {
            model.sectionFooter = (UIModel) this.sectionFooter.clone();
        }
        if (this.sectionHeader != null) {
            model.sectionHeader = (UIModel) this.sectionHeader.clone();
        }
        if (this.groupBy != null) {
            // String.toString returns the same instance. Strings cannot be changed, so sharing it
            // is harmless.
            model.groupBy = this.groupBy.toString();
        }
        // indexable is assigned explicitly on the copy.
        model.indexable = indexable;
        return model;
    }

    /**
     * @return the indexable
     */
    public boolean isIndexable() {
        return indexable;
    }

    /**
     * @param indexable the indexable to set
     */
    public void setIndexable(boolean indexable) {
        this.indexable = indexable;
    }

}
