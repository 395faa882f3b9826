/* Stand-in of Paper's DialogResponseView: the values a player entered in a dialog. */
package io.papermc.paper.dialog;

public interface DialogResponseView {
    String getText(String key);

    Boolean getBoolean(String key);
}
