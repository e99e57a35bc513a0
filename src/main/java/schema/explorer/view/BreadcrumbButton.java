/*
 * Breadcrumb step button with the "breadcrumb" style class; mnemonic parsing is off, so an
 * underscore in a label shows as typed.
 */
package schema.explorer.view;

import javafx.scene.control.Button;

/**
 * A button of the breadcrumb bar: flat, without focus border, so the steps read as one path.
 */
class BreadcrumbButton extends Button {

    BreadcrumbButton(String text) {
        super(text);
        getStyleClass().add("breadcrumb");
        setFocusTraversable(true);
        setMnemonicParsing(false);
    }
}
