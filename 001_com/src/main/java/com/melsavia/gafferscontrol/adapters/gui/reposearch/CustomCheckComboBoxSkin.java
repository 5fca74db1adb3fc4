package com.melsavia.gafferscontrol.adapters.gui.reposearch;

import impl.org.controlsfx.skin.CheckComboBoxSkin;

import org.controlsfx.control.CheckComboBox;

/**
 * CheckComboBox skin that always shows a fixed title instead of the checked items.
 */
public class CustomCheckComboBoxSkin<T> extends CheckComboBoxSkin<T> {

    private final String title;

    public CustomCheckComboBoxSkin(CheckComboBox<T> control, String title) {
        super(control);
        this.title = title;
    }

    @Override
    protected String getTextString() {
        return title;
    }
}
