/* Stand-in of Paper's DialogType: the multi-action layout. */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

public interface DialogType {
    /**
     * Any column count passes in this stub, while Paper's multiAction rejects fewer than one
     * column.
     */
    static MultiActionType multiAction(List<ActionButton> actions, ActionButton exitAction, int columns) {
        return new MultiActionType(List.copyOf(actions), exitAction, columns);
    }
}
