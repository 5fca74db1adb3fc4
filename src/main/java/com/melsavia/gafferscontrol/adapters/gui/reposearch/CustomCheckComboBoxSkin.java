package com.melsavia.gafferscontrol.adapters.gui.reposearch;

import impl.org.controlsfx.skin.CheckComboBoxSkin;

import org.controlsfx.control.CheckComboBox;

/**
 * CheckComboBox skin that always shows a fixed title instead of the checked items.
 */
public class CustomCheckComboBoxSkin<T> extends CheckComboBoxSkin<T> {

    public CustomCheckComboBoxSkin(CheckComboBox<T> control, String title) {
        super(titled(control, title));
    }

    /**
     * The control's title is set before the skin is built, since the skin shows its text from the
     * start.
     */
    private static <T> CheckComboBox<T> titled(CheckComboBox<T> control, String title) {
        control.setTitle(title);
        return control;
    }
}
